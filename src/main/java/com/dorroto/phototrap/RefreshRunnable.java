/*
 * Resets the activity's camera; ModeChangeRunnable posts it one second after applying the mode.
 */
package com.dorroto.phototrap;

class RefreshRunnable implements Runnable {
    final ModeChangeRunnable modeChange;

    @Override
    public void run() {
        MainActivity.resetCamera(this.modeChange.startup.activity);
    }

    RefreshRunnable(ModeChangeRunnable modeChangeRunnable) {
        this.modeChange = modeChangeRunnable;
    }
}
