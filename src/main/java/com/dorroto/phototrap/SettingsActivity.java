package com.dorroto.phototrap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The trap's settings screen, opened from MainActivity's menu. Settings of a feature that the
 * current profile does not allow (AppConfig stores the flags) are shown disabled.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        findPreference("gdrive").setEnabled(prefs.getBoolean("gdriveSendingAllowed", false));
        findPreference("carsendgdrive").setEnabled(prefs.getBoolean("gdriveSendingAllowed", false));
        findPreference("gdrivearchive").setEnabled(prefs.getBoolean("gdriveArchivingAllowed", false));
        findPreference("videoPreRecording").setEnabled(prefs.getBoolean("preRecordingAllowed", false));
        findPreference("videoPreRecordingUsb").setEnabled(prefs.getBoolean("preRecordingAllowed", false));
    }
}
