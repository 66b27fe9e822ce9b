/*
 * Empty runnable posted by DeleteTask's onPreExecute; running it changes no state.
 */
package com.dorroto.phototrap;

class PhotogalleryView$DeleteTask$NoOpRunnable implements Runnable {
    final PhotogalleryView$DeleteTask task;

    PhotogalleryView$DeleteTask$NoOpRunnable(PhotogalleryView$DeleteTask deleteTask) {
        this.task = deleteTask;
    }

    @Override
    public void run() {
    }
}
