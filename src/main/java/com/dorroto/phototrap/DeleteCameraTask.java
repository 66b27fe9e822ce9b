package com.dorroto.phototrap;

import androidx.documentfile.provider.DocumentFile;
import java.io.File;

/**
 * Removes the camera's photo directory one level deep: direct children first, then the directory
 * itself. For a File, the directory delete fails while anything is left inside it.
 */
class DeleteCameraTask implements Runnable {
    private final ConfirmDeleteListener confirmListener;
    DeleteCameraTask(ConfirmDeleteListener confirmListener) {
        super();
        this.confirmListener = confirmListener;
    }
    @Override
    public void run() {
            if (confirmListener.isDocument) {
                for (DocumentFile f : ((DocumentFile) confirmListener.target).listFiles()) {
                    f.delete();
                }
                ((DocumentFile) confirmListener.target).delete();
            }
            else {
                for (File f : ((File)confirmListener.target).listFiles()) {
                    f.delete();
                }
                ((File)confirmListener.target).delete();
            }
    }
}
