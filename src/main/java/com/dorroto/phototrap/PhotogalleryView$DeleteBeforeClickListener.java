package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.view.View;

/**
 * offset, mode and deleteAll are fixed at construction, so confirming uses the values from when
 * the listener was created.
 */
class PhotogalleryView$DeleteBeforeClickListener implements View.OnClickListener {
    final int offset;
    final boolean deleteAll;
    final PhotogalleryView gallery;
    final int mode;

    PhotogalleryView$DeleteBeforeClickListener(PhotogalleryView gallery, int offset, int mode, boolean deleteAll) {
        this.gallery = gallery;
        this.offset = offset;
        this.mode = mode;
        this.deleteAll = deleteAll;
    }

    @Override  // android.view.View$OnClickListener
    public void onClick(View view) {
        // The positive label "Ok" is a literal, while title and cancel come from string resources.
        new AlertDialog.Builder(this.gallery, R.style.AlertDialogRoundedCorners).setTitle(R.string.delbefore).setPositiveButton("Ok", new PhotogalleryView$DeleteBeforeClickListener$DeleteBeforeConfirmListener(this)).setNegativeButton(R.string.cancel, new PhotogalleryView$DeleteBeforeClickListener$DeleteBeforeCancelListener(this)).show();
    }
}
