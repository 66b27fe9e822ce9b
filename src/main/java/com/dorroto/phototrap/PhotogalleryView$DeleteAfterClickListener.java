package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.view.View;

/**
 * index, columns and enabled are fixed at construction, so confirming uses the values from when
 * the listener was created.
 */
class PhotogalleryView$DeleteAfterClickListener implements View.OnClickListener {
    final int index;
    final boolean enabled;
    final PhotogalleryView gallery;
    final int columns;

    PhotogalleryView$DeleteAfterClickListener(PhotogalleryView gallery, int index, int columns, boolean enabled) {
        this.gallery = gallery;
        this.index = index;
        this.columns = columns;
        this.enabled = enabled;
    }

    @Override  // android.view.View$OnClickListener
    public void onClick(View view) {
        // The positive label "Ok" is a literal, while title and cancel come from string resources.
        new AlertDialog.Builder(this.gallery, R.style.AlertDialogRoundedCorners).setTitle(R.string.delafter).setPositiveButton("Ok", new PhotogalleryView$DeleteAfterClickListener$DeleteAfterConfirmListener(this)).setNegativeButton(R.string.cancel, new PhotogalleryView$DeleteAfterClickListener$DeleteAfterCancelListener(this)).show();
    }
}
