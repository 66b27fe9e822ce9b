package com.dorroto.phototrap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of a tapped push notice (MyFireBaseMessagingService): opens the console and closes.
 */
public class PushOnClickActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Console.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
