/*
 * Negative button of the delete warning: it also closes the memory dialog underneath and resets
 * the checkbox and limit label, so cancelling the warning leaves memory control off.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

class MemoryCancelListener implements DialogInterface.OnClickListener {
    final MemoryOkClickListener okListener;

    MemoryCancelListener(MemoryOkClickListener memoryOkClickListener) {
        this.okListener = memoryOkClickListener;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.getMemoryDialog(okListener.control.activity).dismiss();
        ((CheckBox) MainActivity.getRootView(okListener.control.activity).findViewById(R.id.cbxmemcontrol)).setChecked(false);
        MainActivity.getRootView(okListener.control.activity).findViewById(R.id.txtmemcontrol).setVisibility(View.GONE);
    }
}
