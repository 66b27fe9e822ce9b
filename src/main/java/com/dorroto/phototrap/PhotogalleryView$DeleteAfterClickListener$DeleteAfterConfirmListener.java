/*
 * Confirm handler for the delete-after dialog. It closes the gallery's dialog and starts a range
 * delete tagged "after", using the offset, mode and deleteAll stored on the owning click listener.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;

class PhotogalleryView$DeleteAfterClickListener$DeleteAfterConfirmListener implements DialogInterface.OnClickListener {
    final PhotogalleryView$DeleteAfterClickListener clickListener;

    PhotogalleryView$DeleteAfterClickListener$DeleteAfterConfirmListener(PhotogalleryView$DeleteAfterClickListener listener) {
        this.clickListener = listener;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // This closes the dialog returned by getDialogB, not the AlertDialog this listener was
        // attached to.
        PhotogalleryView.getDialogB(this.clickListener.gallery).dismiss();
        // The literal "after" is the direction tag; DeleteFilesRunnable compares the direction
        // against "after" to pick its loop.
        PhotogalleryView.deleteRange(this.clickListener.gallery, this.clickListener.offset, this.clickListener.mode, this.clickListener.deleteAll, "after");
    }
}
