/*
 * OK button of the memory dialog: instead of applying the choice, it asks for confirmation in a
 * warning that files will be deleted, whose buttons go to MemoryConfirmListener or
 * MemoryCancelListener.
 */
package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

class MemoryOkClickListener implements View.OnClickListener {
    final MemoryControlListener control;
    /**
     * The picker and its labels are kept so that the confirm handler reads the selection when the
     * warning's OK is pressed.
     */
    final NumberPicker picker;
    final String[] values;

    MemoryOkClickListener(MemoryControlListener memoryControlListener, String[] values, NumberPicker numberPicker) {
        this.control = memoryControlListener;
        this.values = values;
        this.picker = numberPicker;
    }

    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.control.activity, R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.deletefiles);
        builder.setPositiveButton(this.control.activity.getString(R.string.ok), new MemoryConfirmListener(this));
        builder.setNegativeButton(this.control.activity.getString(R.string.cancel), new MemoryCancelListener(this));
        builder.show();
    }
}
