/*
 * Finishes starting a video once the player's texture view has been posted to. It gives the
 * texture the gallery's big-image touch listener, then calls setupTexture with the uri tagged on
 * the clicked thumbnail.
 */
package com.dorroto.phototrap;

import android.net.Uri;
import android.view.TextureView;

class PhotogalleryView$GalleryPagerAdapter$VideoClickListener$PlayVideoRunnable implements Runnable {
    final PhotogalleryView$GalleryPagerAdapter$VideoClickListener clickListener;
    final TextureView texture;

    PhotogalleryView$GalleryPagerAdapter$VideoClickListener$PlayVideoRunnable(PhotogalleryView$GalleryPagerAdapter$VideoClickListener listener, TextureView textureView) {
        this.clickListener = listener;
        this.texture = textureView;
    }

    @Override
    public void run() {
        // The touch listener is set here, inside the posted run, rather than at click time, so the
        // texture view exists when it is assigned.
        this.texture.setOnTouchListener(this.clickListener.adapter.gallery.bigImageTouchListener);
        // The video uri is stored as a tag on the thumbnail view
        PhotogalleryView.setupTexture(this.clickListener.adapter.gallery, this.texture, null, ((Uri)this.clickListener.thumb.getTag(R.id.implay)));
    }
}
