/*
 * Runs the activity's cleanOldFiles(false) on the worker thread that MemoryConfirmListener starts
 * after the limit is confirmed.
 */
package com.dorroto.phototrap;

class StopRunnable implements Runnable {
    final MemoryConfirmListener confirm;

    public void run() {
        confirm.okListener.control.activity.cleanOldFiles(false);
    }

    StopRunnable(MemoryConfirmListener memoryConfirmListener) {
        this.confirm = memoryConfirmListener;
    }
}
