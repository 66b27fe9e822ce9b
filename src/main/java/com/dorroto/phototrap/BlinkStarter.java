/*
 * Starts a one-second blink of the mode label (the USB one or the camera one) for the video length
 * in seconds, or for 60 seconds when that length is 0; for example, 30 gives 30000 ms.
 */
package com.dorroto.phototrap;

import android.widget.TextView;

class BlinkStarter implements Runnable {
    final boolean usb;
    final MainActivity activity;

    @Override
    public void run() {
        TextView left = activity.findViewById(usb ? R.id.txtModeUsb : R.id.txtMode);
        int i = activity.videoLength == 0 ? 60000 : activity.videoLength * 1000;
        BlinkTimer timer = new BlinkTimer(this, i, 1000, left);
        timer.start();
    }

    BlinkStarter(MainActivity main, boolean usb) {
        activity = main;
        this.usb = usb;
    }
}
