package com.dorroto.phototrap;

import android.widget.Toast;

/**
 * Hides the overlay again and reports deletedCount. Duration 0 is Toast.LENGTH_SHORT.
 */
class PhotogalleryView$DeleteTask$DeletedToastRunnable implements Runnable {
    final PhotogalleryView$DeleteTask task;

    PhotogalleryView$DeleteTask$DeletedToastRunnable(PhotogalleryView$DeleteTask deleteTask) {
        this.task = deleteTask;
    }

    @Override
    public void run() {
        PhotogalleryView.getConstraintLayout(this.task.gallery).setVisibility(4);
        Toast.makeText(this.task.gallery, this.task.gallery.getString(R.string.deleted, new Object[]{this.task.deletedCount}), 0).show();
    }
}
