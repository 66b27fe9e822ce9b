/*
 * Second step of a mode change, run after StartupRunnable's delay. It sets the current mode,
 * stores the gallery and car preferences, applies the arm flags and turns the flash off. It then
 * schedules RefreshRunnable to reset the camera one second later.
 */
package com.dorroto.phototrap;

import android.os.Handler;
import android.view.View;

class ModeChangeRunnable implements Runnable {
    final boolean isArmCam;
    final boolean isArmUsb;
    final StartupRunnable startup;

    @Override
    public void run() {
        // Car mode runs as video mode with the action bar and the cl view shown after a photo
        // reset; the car preference and carMode set below mark it as car.
        if (this.startup.mode.equals("car")) {
            MainActivity.currentMode = "video";
            this.startup.activity.getSupportActionBar().show();
            MainActivity.triggerPhotoReset(this.startup.activity);
            this.startup.activity.findViewById(R.id.cl).setVisibility(View.VISIBLE);
            this.startup.activity.prefsEditor.putString("mode", MainActivity.currentMode).apply();
        } else {
            MainActivity.currentMode = this.startup.mode;
            this.startup.activity.prefsEditor.putString("mode", MainActivity.currentMode).apply();
        }
        // The gallery follows the requested mode: archive selects the archive gallery, and any
        // other mode selects the alarm gallery.
        this.startup.activity.prefs.edit().putBoolean("archivegallery", this.startup.mode.equals("archive")).apply();
        this.startup.activity.prefs.edit().putString("spinner", this.startup.mode.equals("archive") ? "archivegallery" : "alarmgallery").apply();
        this.startup.activity.prefs.edit().putBoolean("car", this.startup.mode.equals("car")).apply();
        this.startup.activity.carMode = this.startup.mode.equals("car");
        MainActivity.applyArmState(this.startup.activity, this.isArmUsb, this.isArmCam);
        MainActivity.setFlashOn(this.startup.activity, false);
        // In photo or video mode with outdoor motion, an existing car timer is cancelled and its
        // finish work is run at once instead of waiting for it.
        if ((MainActivity.currentMode.equals("photo") || MainActivity.currentMode.equals("video")) && this.startup.activity.prefs.getString("motionMode", "indoor").equals("outdoor") && !(MainActivity.getCarTimer(this.startup.activity) == null)) {
            MainActivity.getCarTimer(this.startup.activity).cancel();
            MainActivity.getCarTimer(this.startup.activity).onFinish();
        }
        // new Handler() binds to the calling thread's Looper, so the refresh runs on the same
        // thread as this step.
        new Handler().postDelayed(new RefreshRunnable(this), 1000);
    }

    ModeChangeRunnable(StartupRunnable startupRunnable, boolean isArmUsb, boolean isArmCam) {
        this.startup = startupRunnable;
        this.isArmUsb = isArmUsb;
        this.isArmCam = isArmCam;
    }
}
