package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private SettingsActivity activity;
    private ListView list;

    @Before
    public void twoBuiltInCameras() {
        MyPreferenceCat.cameraIndex = 0;
        MyPreferenceCat.usbCameraIndex = 0;
        // What the trap's camera scan stores: a back camera 0 with zoom and a front camera 1.
        prefs.edit().putString("camerasList", "0;1").putString("backCamIds", "0").putString("frontCamIds", "1")
                .putString("supportedphotosizes", "4000 x 3000;640 x 480").putString("photo_res", "4000 x 3000")
                .putString("supportedphotosizes1", "1280 x 720;640 x 480").putString("photo_res1", "640 x 480")
                .putString("supportedpreviewsizes1", "720 x 480;320 x 240")
                .putString("zoomRatio0", "100,250,350").putInt("zoom0", 1)
                .putString("supportedFocusModes0", "auto;macro").apply();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 44100, 1));
    }

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class))
                .setup().visible().get();
        list = activity.getListView();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
    }

    private MyPreferenceCat cat(String key) {
        return (MyPreferenceCat) activity.findPreference(key);
    }

    /** Taps the preference's row on the settings list, as a user does, and returns its dialog. */
    private AlertDialog pick(String key) {
        idle();
        Preference preference = activity.findPreference(key);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T in(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void builtInCameraTabsLoadEachCamerasSettings() {
        prefs.edit().putInt("CurrentCamId", 1).apply();
        open();
        TabLayout tabs = cat("photoprefcat").tabLayout;
        MyPreferenceCat photo = cat("photoprefcat");
        assertEquals(2, tabs.getTabCount());
        assertEquals("Back camera", tabs.getTabAt(0).getText());
        assertEquals("Front camera", tabs.getTabAt(1).getText());
        assertTrue(tabs.getTabAt(0).view.isEnabled());
        // The screen opens on the camera in use, here the front camera without zoom.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals("0.3M (4:3) 640 x 480", photo.findPreference("photo_resolution").getSummary());
        assertNull(photo.findPreference("zoomPhoto"));
        assertNull(photo.findPreference("usbcam_resolution"));

        tabs.getTabAt(0).view.performClick();
        assertEquals(0, MyPreferenceCat.cameraIndex);
        assertEquals("12M (4:3) 4000 x 3000", photo.findPreference("photo_resolution").getSummary());
        assertEquals("Zoom 2.5x", photo.findPreference("zoomPhoto").getSummary());
        // Fixed focus, the default, is not supported by camera 0: auto is stored instead.
        assertEquals("Autofocus", photo.findPreference("focusmodephoto").getSummary());
        assertEquals("auto", prefs.getString("focusModePhoto0", ""));
        assertEquals("Middle (720p, 30fps)", cat("videoprefcat").findPreference("video_resolution").getSummary());

        // A USB camera plugged in while the screen is open adds its tab in front.
        prefs.edit().putString("usbCameras", "5").apply();
        assertEquals(3, tabs.getTabCount());
        assertEquals("USB camera", tabs.getTabAt(0).getText());
    }

    @Test
    public void usbCameraTabComesFirstAndLocksBuiltInOnlySettings() {
        prefs.edit().putString("usbCameras", "5").putString("supportedpreviewsizesUsb5", "1280 x 720;640 x 480")
                .putString("usbcam_res5", "1280 x 720").putBoolean("preview", true).apply();
        open();
        TabLayout tabs = cat("photoprefcat").tabLayout;
        MyPreferenceCat photo = cat("photoprefcat");
        MyPreferenceCat video = cat("videoprefcat");
        CheckBoxPreference preview = (CheckBoxPreference) photo.findPreference("preview");
        CheckBoxPreference fullSize = (CheckBoxPreference) photo.findPreference("fullsizephoto");
        assertEquals(3, tabs.getTabCount());
        assertEquals("USB camera", tabs.getTabAt(0).getText());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("0.9M (16:9) 1280 x 720", photo.findPreference("usbcam_resolution").getSummary());
        assertNull(photo.findPreference("photo_resolution"));
        assertNull(photo.findPreference("delay"));
        assertFalse(preview.isEnabled() || preview.isChecked());
        assertTrue(fullSize.isChecked() && !fullSize.isEnabled());
        assertNotNull(video.findPreference("videoAudioUsb"));
        assertNull(video.findPreference("videoAudio"));

        // Tab 2 is the second built-in camera.
        tabs.getTabAt(2).view.performClick();
        assertEquals(1, MyPreferenceCat.cameraIndex);
        assertNull(photo.findPreference("usbcam_resolution"));
        assertEquals("0.3M (4:3) 640 x 480", photo.findPreference("photo_resolution").getSummary());
        assertNotNull(photo.findPreference("delay"));
        assertTrue(preview.isEnabled() && fullSize.isEnabled());
    }

    @Test
    public void eachPickerSavesItsKeysOnOkOnly() {
        prefs.edit().putInt("zoom0", 0).apply();
        open();
        AlertDialog dialog = pick("delay");
        ((NumberPicker) in(dialog, R.id.npSense)).setValue(3);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, prefs.getInt("delay", -1));

        dialog = pick("sense");
        ((NumberPicker) in(dialog, R.id.npSense)).setValue(8);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog = pick("sense");
        ((NumberPicker) in(dialog, R.id.npSense)).setValue(2);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(8, prefs.getInt("sense", -1));

        dialog = pick("interval");
        ((NumberPicker) in(dialog, R.id.npM)).setValue(2);
        ((NumberPicker) in(dialog, R.id.npS)).setValue(5);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(125, prefs.getInt("interval", -1));

        // Picker index 6 stands for 15 s; reopened, the stored 15 s shows as index 6 again.
        dialog = pick("video_length");
        ((NumberPicker) in(dialog, R.id.npSense)).setValue(6);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(15, prefs.getInt("video_length", -1));
        assertEquals("definedlength", prefs.getString("video_mode", ""));
        dialog = pick("video_length");
        assertEquals(6, ((NumberPicker) in(dialog, R.id.npSense)).getValue());
        ((SwitchCompat) in(dialog, R.id.chbxwhilemotion)).setChecked(true);
        assertEquals(View.VISIBLE, in(dialog, R.id.txtwhilemotion).getVisibility());
        ((NumberPicker) in(dialog, R.id.npSense)).setValue(2);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, prefs.getInt("whilemotion_length", -1));
        assertEquals("whilemotion", prefs.getString("video_mode", ""));
        assertEquals(0, prefs.getInt("video_length", -1));

        // Ratios 100,250,350 offer 1x..4x; 3x (300) is as near to 250 as to 350 and keeps the earlier one.
        dialog = pick("zoomPhoto");
        NumberPicker zoom = in(dialog, R.id.npSense);
        assertEquals(4, zoom.getMaxValue());
        zoom.setValue(3);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("zoom0", -1));

        dialog = pick("archivesize");
        assertFalse(in(dialog, R.id.np2).isEnabled());
        ((NumberPicker) in(dialog, R.id.np1)).setValue(2);
        ((NumberPicker) in(dialog, R.id.np2)).setValue(6);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2;6", prefs.getString("archivesize", ""));

        dialog = pick("focusmodephoto");
        assertTrue(((RadioButton) in(dialog, R.id.auto)).isChecked());
        assertFalse(in(dialog, R.id.fixed).isEnabled() || in(dialog, R.id.infinity).isEnabled());
        ((RadioButton) in(dialog, R.id.macro)).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("macro", prefs.getString("focusModePhoto0", ""));
    }

    @Test
    public void stunTurnDialogSavesServersAndSummary() {
        prefs.edit().putString("turnserver", "turn:relay.example.org").apply();
        open();
        AlertDialog dialog = pick("turn");
        assertFalse(in(dialog, R.id.editText5).isEnabled());
        assertEquals(View.GONE, in(dialog, R.id.editText7).getVisibility());
        ((Switch) in(dialog, R.id.switch3)).setChecked(true);
        ((EditText) in(dialog, R.id.editText5)).setText("stun:stun.example.org");
        ((Switch) in(dialog, R.id.switch4)).setChecked(true);
        assertEquals("turn:relay.example.org", ((EditText) in(dialog, R.id.editText6)).getText().toString());
        assertEquals(View.VISIBLE, in(dialog, R.id.editText7).getVisibility());
        ((EditText) in(dialog, R.id.editText7)).setText("user");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Without a password TURN stays off, though what was typed is kept.
        assertTrue(prefs.getBoolean("stun", false));
        assertEquals("stun:stun.example.org", prefs.getString("stunserver", ""));
        assertFalse(prefs.getBoolean("turn", true));
        assertEquals("user", prefs.getString("turnusername", ""));
        assertEquals("STUN: stun:stun.example.org\nTURN: default", activity.findPreference("turn").getSummary());

        dialog = pick("turn");
        assertTrue(((Switch) in(dialog, R.id.switch3)).isChecked());
        ((Switch) in(dialog, R.id.switch4)).setChecked(true);
        ((EditText) in(dialog, R.id.editText7)).setText("user");
        ((EditText) in(dialog, R.id.editText8)).setText("secret");
        ((EditText) in(dialog, R.id.editText5)).setText("");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("stun", true));
        assertTrue(prefs.getBoolean("turn", false));
        assertEquals("secret", prefs.getString("turnuserpwd", ""));
        assertEquals("STUN: default\nTURN: turn:relay.example.org", activity.findPreference("turn").getSummary());
    }
}
