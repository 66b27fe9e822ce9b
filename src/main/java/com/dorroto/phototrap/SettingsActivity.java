package com.dorroto.phototrap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The trap's settings screen, opened from MainActivity's menu. Settings of a feature that the
 * current profile does not allow (AppConfig stores the flags) are shown disabled.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        findPreference("gdrive").setEnabled(prefs.getBoolean("gdriveSendingAllowed", false));
        findPreference("carsendgdrive").setEnabled(prefs.getBoolean("gdriveSendingAllowed", false));
        findPreference("gdrivearchive").setEnabled(prefs.getBoolean("gdriveArchivingAllowed", false));
        findPreference("videoPreRecording").setEnabled(prefs.getBoolean("preRecordingAllowed", false));
        findPreference("videoPreRecordingUsb").setEnabled(prefs.getBoolean("preRecordingAllowed", false));
        for (String key : new String[]{"photo_resolution", "preview_resolution", "usbcam_resolution", "flash_picture", "night_mode",
                "video_resolution", "usbcam_videoresolution", "flash_video", "car_resolution", "usbcar_videoresolution"})
            findPreference(key).setOnPreferenceChangeListener(this);
    }

    /**
     * The camera lists and the night mode box save under their own key, while MyPreferenceCat
     * shows each camera's value from that camera's key: the user's choice (not the values the
     * category sets on a tab switch) is copied there for the camera of the selected tab, and the
     * list's summary shows the chosen entry, as the category does for the flash lists.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int i = MyPreferenceCat.cameraIndex;
        String n = i != 0 ? String.valueOf(i) : "", cameraKey;
        switch (preference.getKey()) {
            case "photo_resolution": cameraKey = "photo_res" + n; break;
            case "preview_resolution": cameraKey = "preview_res" + n; break;
            case "video_resolution": cameraKey = "video_res" + n; break;
            case "car_resolution": cameraKey = "car_res" + i; break;
            case "flash_picture": cameraKey = "flash_picture_list" + n; break;
            case "flash_video": cameraKey = i != 0 ? "flash_video_list1" : "flash_video_list"; break;
            case "night_mode":
                prefs.edit().putBoolean("nightmode" + i, (Boolean) newValue).apply();
                return true;
            default: // the USB lists, keyed by the id of the selected USB camera
                cameraKey = "usbcam_res" + prefs.getString("usbCameras", "").split(";")[MyPreferenceCat.usbCameraIndex];
        }
        prefs.edit().putString(cameraKey, (String) newValue).apply();
        ListPreference list = (ListPreference) preference;
        list.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
        return true;
    }
}
