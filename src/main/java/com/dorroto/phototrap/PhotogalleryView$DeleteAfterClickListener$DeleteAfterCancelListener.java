/*
 * Cancel handler for the delete-after confirmation dialog; its onClick does nothing, so choosing
 * cancel leaves every file and gallery array as it was.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;

class PhotogalleryView$DeleteAfterClickListener$DeleteAfterCancelListener implements DialogInterface.OnClickListener {
    final PhotogalleryView$DeleteAfterClickListener clickListener;

    PhotogalleryView$DeleteAfterClickListener$DeleteAfterCancelListener(PhotogalleryView$DeleteAfterClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Kept empty on purpose: AlertDialog closes itself on a button press, so no dismiss call is
     * needed here.
     */
    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
    }
}
