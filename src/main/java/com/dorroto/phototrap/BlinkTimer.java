/*
 * A countdown that, on each one-second tick, toggles the given label between red and white. It
 * blinks only while the screen is on and, for USB, the camera is not open, or otherwise the
 * activity is not resumed.
 */
package com.dorroto.phototrap;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.TextView;

class BlinkTimer extends CountDownTimer {
    final BlinkStarter starter;
    int tictac = 0;
    final TextView textView;

    @Override
    public void onFinish() {
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (MainActivity.getPowerManager(starter.activity).isScreenOn() && !(starter.usb ? starter.activity.cameraOpen : starter.activity.activityResumed)) {
            // Any color other than red becomes red, so a white label turns red on the first tick;
            // onFinish does nothing, so the label keeps whatever color the last tick left.
            if (textView.getCurrentTextColor() != Color.RED) {
                textView.setTextColor(Color.RED);
            } else {
                textView.setTextColor(Color.WHITE);
            }
        }
    }

    BlinkTimer(BlinkStarter starter, long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        this.starter = starter;
        this.textView = textView;
    }
}
