/*
 * First step of a mode change. It records the command, decides whether to arm the USB and built-in
 * cameras, and stops the current mode unless starting immediately. It then saves the arm flags and
 * posts ModeChangeRunnable.
 */
package com.dorroto.phototrap;

import android.content.Intent;
import android.os.Handler;

class StartupRunnable implements Runnable {
    final MainActivity activity;
    final boolean immediateMode;
    final Intent intent;
    final String mode;

    @Override
    public void run() {
        boolean armCam;
        boolean armUsb;
        MainActivity.lastCommand = this.mode;
        // Without an intent, the previously saved arm flags are reused.
        if (this.intent == null) {
            armUsb = this.activity.prefs.getBoolean("armedUsb", false);
            armCam = this.activity.prefs.getBoolean("armedCam", false);
        } else {
            // USB is armed when the intent asks for it or in immediate mode, but only if
            // usbCameras is not empty; usb=1 with no USB cameras stored gives false.
            if (this.intent.getStringExtra("usb") != null && this.intent.getStringExtra("usb").equals("1") && !this.activity.prefs.getString("usbCameras", "").equals("")) {
                armUsb = true;
            } else {
                armUsb = this.immediateMode && !this.activity.prefs.getString("usbCameras", "").equals("");
            }
            String cam = this.intent.getStringExtra("cam");
            // A missing cam extra arms the camera by default; any value other than "1" disarms it.
            if (cam != null) {
                armCam = cam.equals("1");
            } else {
                armCam = true;
            }
        }
        // A running mode is stopped first and given 2000 ms before the new mode is applied;
        // immediate mode skips both.
        if (!(this.immediateMode || MainActivity.currentMode.equals("stop"))) {
            this.activity.stopButton.performClick();
        }
        this.activity.prefsEditor.putBoolean("armedUsb", armUsb).apply();
        this.activity.prefsEditor.putBoolean("armedCam", armCam).apply();
        new Handler().postDelayed(new ModeChangeRunnable(this, armUsb, armCam), this.immediateMode ? 0 : 2000);
    }

    StartupRunnable(MainActivity mainActivity, String mode, Intent intent, boolean immediateMode) {
        this.activity = mainActivity;
        this.mode = mode;
        this.intent = intent;
        this.immediateMode = immediateMode;
    }
}
