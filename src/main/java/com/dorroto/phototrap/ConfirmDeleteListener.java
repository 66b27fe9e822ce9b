package com.dorroto.phototrap;

import android.content.DialogInterface;

/**
 * "Yes" on the delete-directory dialog. isDocument says whether target is a DocumentFile or a File.
 */
class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    private final DeleteCameraListener deleteListener;
    final boolean isDocument;
    final Object target;
    ConfirmDeleteListener(DeleteCameraListener deleteListener, boolean
            isDocument, Object target) {
        super();
        this.deleteListener = deleteListener;
        this.isDocument = isDocument;
        this.target = target;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Deletion runs on its own thread and the activity finishes without waiting for it. The
        // task holds only the target, not the dialog.
        Thread thread = new Thread(new DeleteCameraTask(this));
        thread.start();
        deleteListener.camera.finish();
    }
}
