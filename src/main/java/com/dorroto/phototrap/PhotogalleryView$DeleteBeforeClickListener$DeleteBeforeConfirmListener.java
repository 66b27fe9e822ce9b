/*
 * Confirm handler for the delete-before dialog. It closes the gallery's dialog and starts a range
 * delete tagged "before", using the values captured by the owning click listener.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;

class PhotogalleryView$DeleteBeforeClickListener$DeleteBeforeConfirmListener implements DialogInterface.OnClickListener {
    final PhotogalleryView$DeleteBeforeClickListener clickListener;

    PhotogalleryView$DeleteBeforeClickListener$DeleteBeforeConfirmListener(PhotogalleryView$DeleteBeforeClickListener listener) {
        this.clickListener = listener;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // This closes the dialog returned by getDialogB, not the AlertDialog whose button was
        // pressed.
        PhotogalleryView.getDialogB(this.clickListener.gallery).dismiss();
        // Any direction other than "after" sends DeleteFilesRunnable into its
        // last-item-down-to-start loop, so "before" selects that loop.
        PhotogalleryView.deleteRange(this.clickListener.gallery, this.clickListener.offset, this.clickListener.mode, this.clickListener.deleteAll, "before");
    }
}
