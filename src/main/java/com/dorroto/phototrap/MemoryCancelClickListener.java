/*
 * Handles the memory dialog's cancel button: it closes the dialog and returns the screen to the
 * off state by unchecking the memory checkbox and hiding its limit label.
 */
package com.dorroto.phototrap;

import android.view.View;
import android.widget.CheckBox;

class MemoryCancelClickListener implements View.OnClickListener {
    final MemoryControlListener control;

    public void onClick(View view) {
        MainActivity.getMemoryDialog(this.control.activity).dismiss();
        ((CheckBox) MainActivity.getRootView(this.control.activity).findViewById(R.id.cbxmemcontrol)).setChecked(false);
        MainActivity.getRootView(this.control.activity).findViewById(R.id.txtmemcontrol).setVisibility(View.GONE);
    }

    MemoryCancelClickListener(MemoryControlListener memoryControlListener) {
        this.control = memoryControlListener;
    }
}
