/*
 * Starts video playback when a pager thumbnail is tapped. It hides the thumbnail, full image and
 * play button, finds the player view for the current page and prepares the video. Setup of the
 * texture surface is posted for later. When the second controls layout is visible, it also hides
 * parts of the controls and resets the thumb button icon.
 */
package com.dorroto.phototrap;

import android.content.res.Configuration;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.ui.StyledPlayerView;

class PhotogalleryView$GalleryPagerAdapter$VideoClickListener implements View.OnClickListener {
    final PhotogalleryView.GalleryPagerAdapter adapter;
    final ImageView thumb;

    PhotogalleryView$GalleryPagerAdapter$VideoClickListener(PhotogalleryView.GalleryPagerAdapter pagerAdapter, ImageView imageView) {
        this.adapter = pagerAdapter;
        this.thumb = imageView;
    }

    @Override  // android.view.View$OnClickListener
    public void onClick(View view) {
        this.thumb.setVisibility(View.INVISIBLE);
        this.adapter.gallery.fullImage.setVisibility(View.INVISIBLE);
        this.adapter.gallery.playButton.setVisibility(View.INVISIBLE);
        // The player view is found by a tag built from the current page: page 3 looks up "video3".
        // If no view has that tag, the next line throws NullPointerException.
        PhotogalleryView.setPlayerView(this.adapter.gallery, ((StyledPlayerView)this.adapter.gallery.viewPager.findViewWithTag("video" + this.adapter.gallery.viewPager.getCurrentItem())));
        PhotogalleryView.getPlayerView(this.adapter.gallery).setVisibility(View.VISIBLE);
        // prepareVideo runs before the texture is set up; PlayVideoRunnable then attaches the
        // surface from the view's message queue.
        PhotogalleryView.prepareVideo(this.adapter.gallery);
        TextureView textureView = (TextureView)PhotogalleryView.getPlayerView(this.adapter.gallery).getVideoSurfaceView();
        textureView.post(new PhotogalleryView$GalleryPagerAdapter$VideoClickListener$PlayVideoRunnable(this, textureView));
        // The controls are only changed when controlsLayout2 is showing; otherwise only playback
        // starts.
        if(this.adapter.gallery.controlsLayout2.getVisibility() == View.VISIBLE) {
            this.adapter.gallery.findViewById(R.id.rl100).setVisibility(View.GONE);
            this.adapter.gallery.findViewById(R.id.rl102).setVisibility(View.GONE);
            if(this.adapter.gallery.fourColumnMode || !this.adapter.gallery.hasRightPage.booleanValue()) {
            }
            // rl101 is made INVISIBLE here, so it keeps its space, while DeleteTask sets it to
            // GONE.
            if(PhotogalleryView.getOrientation(this.adapter.gallery) == Configuration.ORIENTATION_LANDSCAPE) {
                this.adapter.gallery.findViewById(R.id.rl101).setVisibility(View.INVISIBLE);
            }
            // noThumbMode is checked first, so it wins over fourColumnMode. When hasRightPage is
            // set, threelines is used here rather than nothumbwhite.
            if(this.adapter.gallery.noThumbMode) {
                this.adapter.gallery.thumbButton.setImageResource(R.drawable.nothumbwhite);
            }
            else if(this.adapter.gallery.fourColumnMode) {
                this.adapter.gallery.thumbButton.setImageResource(R.drawable.thumb6white);
            }
            else if(this.adapter.gallery.hasRightPage) {
                this.adapter.gallery.thumbButton.setImageResource(R.drawable.threelines);
            }
            else {
                this.adapter.gallery.thumbButton.setImageResource(R.drawable.thumb4white);
            }
            this.adapter.gallery.thumbButton.setOnTouchListener(this.adapter.gallery.touchListener);
        }
    }
}
