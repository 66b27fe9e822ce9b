package com.dorroto.phototrap;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Behaves exactly like CaptureActivity. onCreate only delegates to it.
 */
public class AnyOrientationCaptureActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
