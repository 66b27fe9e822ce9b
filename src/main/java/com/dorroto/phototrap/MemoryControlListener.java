/*
 * Reacts to the memory control checkbox. Checking it builds the limit dialog, stored on the
 * activity, with a picker of fixed counts and with OK, cancel and cancel-by-back handlers that all
 * reach the activity through this listener. Unchecking it clears the memoryControl flag and hides
 * the limit label.
 */
package com.dorroto.phototrap;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

class MemoryControlListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    MemoryControlListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            MainActivity.setMemoryDialog(this.activity, new Dialog(this.activity, R.style.DialogWithTitle));
            MainActivity.getMemoryDialog(this.activity).setContentView(R.layout.memorycontrol);
            MainActivity.getMemoryDialog(this.activity).setTitle(R.string.memorycontrol);
            NumberPicker numberPicker = MainActivity.getMemoryDialog(this.activity).findViewById(R.id.npMemory);
            // Picker indices 0 to 3 map to these labels; the same array goes to the OK handler so
            // that it can turn the selected index back into a count.
            String[] values = new String[]{"12", "24", "48", "100"};
            numberPicker.setDisplayedValues(values);
            numberPicker.setMaxValue(3);
            numberPicker.setMinValue(0);
            // The stored limit, 100 by default, preselects the matching entry, so 100 selects
            // index 3; a stored value not in the list leaves the picker at its initial value.
            String kept = String.valueOf(this.activity.prefs.getInt("keepfiles", 100));
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(kept)) {
                    numberPicker.setValue(i);
                    break;
                }
            }
            Button button = MainActivity.getMemoryDialog(this.activity).findViewById(R.id.btn_OK);
            Button cancelButton = MainActivity.getMemoryDialog(this.activity).findViewById(R.id.btn_cancel);
            MemoryOkClickListener memoryOkClickListener = new MemoryOkClickListener(this, values, numberPicker);
            MemoryCancelClickListener memoryCancelClickListener = new MemoryCancelClickListener(this);
            button.setOnClickListener(memoryOkClickListener);
            cancelButton.setOnClickListener(memoryCancelClickListener);
            // Cancelling the dialog, for example with back, goes to MemoryDismissListener, which
            // resets the checkbox the same way the cancel button does.
            MainActivity.getMemoryDialog(this.activity).setOnCancelListener(new MemoryDismissListener(this));
            MainActivity.getMemoryDialog(this.activity).show();
            return;
        }
        // Only the flag is cleared here; the stored keepfiles limit stays and preselects the
        // picker the next time the box is checked.
        this.activity.prefs.edit().putBoolean("memoryControl", false).apply();
        MainActivity.getRootView(this.activity).findViewById(R.id.txtmemcontrol).setVisibility(View.GONE);
    }
}
