/*
 * Positive button of the delete warning: it stores the chosen file limit, turns memory control on,
 * restarts the background cleanup thread and shows the limit on screen before closing the memory
 * dialog.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

class MemoryConfirmListener implements DialogInterface.OnClickListener {
    final MemoryOkClickListener okListener;

    MemoryConfirmListener(MemoryOkClickListener memoryOkClickListener) {
        this.okListener = memoryOkClickListener;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // The picker index selects a label, for example index 2 gives "48", which is stored as the
        // int 48; commit writes it synchronously, before the cleanup thread below starts.
        okListener.control.activity.prefsEditor.putInt("keepfiles", Integer.valueOf(okListener.values[okListener.picker.getValue()])).commit();
        okListener.control.activity.prefs.edit().putBoolean("memoryControl", true).apply();
        // A cleanup still running from an earlier confirm is interrupted before the new thread
        // replaces it in the activity's worker thread slot.
        if (MainActivity.getWorkerThread(okListener.control.activity) != null) {
            MainActivity.getWorkerThread(okListener.control.activity).interrupt();
        }
        MainActivity.setWorkerThread(okListener.control.activity, new Thread(new StopRunnable(this)));
        MainActivity.getWorkerThread(okListener.control.activity).start();
        MainActivity.getRootView(okListener.control.activity).findViewById(R.id.txtmemcontrol).setVisibility(View.VISIBLE);
        TextView textView = MainActivity.getRootView(okListener.control.activity).findViewById(R.id.txtmemcontrol);
        // The label is the maximum string, the count and the images string joined by spaces, for
        // example the maximum text, then 48, then the images text.
        textView.setText(new StringBuilder(String.valueOf(okListener.control.activity.getString(R.string.maximum))).append(" ").append(okListener.values[okListener.picker.getValue()]).append(" ").append(okListener.control.activity.getString(R.string.images)).toString());
        MainActivity.getMemoryDialog(okListener.control.activity).dismiss();
    }
}
