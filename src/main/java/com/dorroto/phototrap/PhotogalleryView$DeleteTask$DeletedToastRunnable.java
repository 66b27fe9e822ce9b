/*
 * Shows how many files DeleteTask removed. It first hides the progress overlay, then shows a short
 * toast built from deletedCount.
 */
package com.dorroto.phototrap;

import android.view.View;
import android.widget.Toast;

/**
 * Hides the overlay again and reports deletedCount.
 */
class PhotogalleryView$DeleteTask$DeletedToastRunnable implements Runnable {
    final PhotogalleryView$DeleteTask task;

    PhotogalleryView$DeleteTask$DeletedToastRunnable(PhotogalleryView$DeleteTask deleteTask) {
        this.task = deleteTask;
    }

    @Override
    public void run() {
        PhotogalleryView.getConstraintLayout(this.task.gallery).setVisibility(View.INVISIBLE);
        // deletedCount is passed as the format argument of R.string.deleted; it holds whatever
        // DeleteFilesRunnable has counted when this runs.
        Toast.makeText(this.task.gallery, this.task.gallery.getString(R.string.deleted, this.task.deletedCount), Toast.LENGTH_SHORT).show();
    }
}
