package com.dorroto.phototrap;

import android.content.DialogInterface;

/**
 * "No" keeps the photo directory and only closes the activity. The camera's settings are already
 * gone.
 */
class CancelDeleteListener implements DialogInterface.OnClickListener {
    private final DeleteCameraListener deleteListener;
    CancelDeleteListener(DeleteCameraListener deleteListener) {
        super();
        this.deleteListener = deleteListener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        deleteListener.camera.finish();
    }
}
