/*
 * Cancel handler for the delete-before confirmation dialog; its onClick does nothing, so choosing
 * cancel deletes no files and changes no gallery arrays.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;

class PhotogalleryView$DeleteBeforeClickListener$DeleteBeforeCancelListener implements DialogInterface.OnClickListener {
    final PhotogalleryView$DeleteBeforeClickListener clickListener;

    PhotogalleryView$DeleteBeforeClickListener$DeleteBeforeCancelListener(PhotogalleryView$DeleteBeforeClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Kept empty on purpose: AlertDialog closes itself on a button press, so nothing else has to
     * run.
     */
    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
    }
}
