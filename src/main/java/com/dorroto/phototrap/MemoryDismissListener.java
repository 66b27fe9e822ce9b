/*
 * Runs when the memory dialog is cancelled rather than closed by a button, unchecking the checkbox
 * and hiding the limit label just as the cancel button does.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

class MemoryDismissListener implements DialogInterface.OnCancelListener {
    final MemoryControlListener control;

    public void onCancel(DialogInterface dialogInterface) {
        ((CheckBox) MainActivity.getRootView(this.control.activity).findViewById(R.id.cbxmemcontrol)).setChecked(false);
        MainActivity.getRootView(this.control.activity).findViewById(R.id.txtmemcontrol).setVisibility(View.GONE);
    }

    MemoryDismissListener(MemoryControlListener memoryControlListener) {
        this.control = memoryControlListener;
    }
}
