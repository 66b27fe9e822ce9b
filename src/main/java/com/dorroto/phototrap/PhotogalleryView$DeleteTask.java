/*
 * Drives one gallery deletion. onPreExecute shows the overlay, stops any prepared video and resets
 * the thumb button. doInBackground only posts DeleteFilesRunnable to the main looper.
 * onPostExecute clears the loading flag and posts the toast runnable. The constructor fixes scope
 * and direction, while deletedCount is shared with the runnables that update and report it.
 */
package com.dorroto.phototrap;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

class PhotogalleryView$DeleteTask extends AsyncTask {
    final PhotogalleryView gallery;
    /**
     * The value null deletes only the current item, "after" selects one range loop, and any other
     * string selects the other loop.
     */
    final String direction;
    /**
     * This is incremented by DeleteFilesRunnable and read by DeletedToastRunnable.
     */
    int deletedCount;
    final boolean deleteAll;
    final int offset;
    final int mode;
    /**
     * This is reset to zero here and in doInBackground and not read in these classes.
     */
    int counter;

    PhotogalleryView$DeleteTask(PhotogalleryView gallery, boolean deleteAll, int mode, int offset, String direction) {
        this.deletedCount = 0;
        this.counter = 0;
        this.gallery = gallery;
        this.deleteAll = deleteAll;
        this.mode = mode;
        this.offset = offset;
        this.direction = direction;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        this.counter = 0;
        // The deleting itself runs on the UI thread: this only posts the runnable and returns null
        // immediately.
        new Handler(Looper.getMainLooper()).post(new PhotogalleryView$DeleteTask$DeleteFilesRunnable(this));
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        PhotogalleryView.setLoading(this.gallery, false);
        // onPostExecute runs on the main thread, so this Handler posts to the main looper, behind
        // work already queued there.
        new Handler().post(new PhotogalleryView$DeleteTask$DeletedToastRunnable(this));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the progress overlay while deleting.
        PhotogalleryView.getConstraintLayout(this.gallery).setVisibility(View.VISIBLE);
        PhotogalleryView.getPageTitleView(this.gallery).setText(R.string.deleting);
        new Handler().post(new PhotogalleryView$DeleteTask$NoOpRunnable(this));
        // Any video surface is detached, and a prepared player is released, before files are
        // removed.
        PhotogalleryView.MediaHelper.setSurface(PhotogalleryView.getMedia(this.gallery), null);
        if(PhotogalleryView.isVideoPrepared(this.gallery)) {
            PhotogalleryView.setVideoPrepared(this.gallery, false);
            PhotogalleryView.MediaHelper.release(PhotogalleryView.getMedia(this.gallery));
        }
        // The thumb icon depends on the layout mode: thumb6white for fourColumnMode, nothumbwhite
        // when hasRightPage, thumb4white otherwise.
        if(this.gallery.fourColumnMode) {
            this.gallery.thumbButton.setImageResource(R.drawable.thumb6white);
        }
        else if(this.gallery.hasRightPage) {
            this.gallery.thumbButton.setImageResource(R.drawable.nothumbwhite);
        }
        else {
            this.gallery.thumbButton.setImageResource(R.drawable.thumb4white);
        }
        this.gallery.thumbButton.setOnTouchListener(this.gallery.touchListener);
        if(PhotogalleryView.getOrientation(this.gallery) == Configuration.ORIENTATION_LANDSCAPE) {
            this.gallery.findViewById(R.id.rl101).setVisibility(View.GONE);
        }
        PhotogalleryView.setLoading(this.gallery, true);
    }
}
