/*
 * Opens SettingsActivity over preferences that imitate a scan of two built-in cameras and checks
 * its per-camera tabs, list choices and picker dialogs. The @Before method writes camera lists,
 * sizes, zoom ratios and focus modes, resets the static camera indices on MyPreferenceCat, and
 * registers a back camera and a 480p profile with Robolectric's shadows. Helpers find a
 * preference's row in the list adapter and click it as a user would, keep the dialog that opens,
 * set its pickers, checkboxes or text fields, then press a button and idle. Each assertion
 * therefore reads the preferences after the dialog's handlers have run.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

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
    private AlertDialog dialog;

    @Before
    public void twoBuiltInCameras() {
        // These statics outlive a single test in the same process, so both are reset before each.
        MyPreferenceCat.cameraIndex = 0;
        MyPreferenceCat.usbCameraIndex = 0;
        // What the trap's camera scan stores: a back camera 0 with zoom and a front camera 1.
        prefs.edit().putString("camerasList", "0;1").putString("backCamIds", "0").putString("frontCamIds", "1")
                .putString("supportedphotosizes", "4000 x 3000;640 x 480").putString("photo_res", "4000 x 3000")
                .putString("supportedphotosizes1", "1280 x 720;640 x 480").putString("photo_res1", "640 x 480")
                .putString("supportedpreviewsizes1", "720 x 480;320 x 240")
                .putString("zoomRatio0", "100,250,350").putInt("zoom0", 1)
                .putString("supportedFocusModes0", "auto;macro").apply();
        // Only camera 0 is registered with ShadowCamera, as a back camera; front camera 1 exists
        // only in the stored lists.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // A 480p profile at 720 x 480 and 30 frames a second is registered for camera 0.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 44100, 1));
    }

    /** Opens the screen with MainActivity's intent; every row of the list is laid out. */
    private void open() {
        // visible() attaches the window, so the list's rows are laid out and can be clicked.
        activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class))
                .setup().visible().get();
        list = activity.getListView();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // populateItems makes the ListView create its child views, which getChildAt in pick relies
        // on.
        shadowOf(list).populateItems();
    }

    private MyPreferenceCat cat(String key) {
        return (MyPreferenceCat) activity.findPreference(key);
    }

    private CharSequence summary(String cat, String key) {
        return cat(cat).findPreference(key).getSummary();
    }

    /** Taps the preference's row, as a user does; its dialog becomes the current one. */
    private void pick(String key) {
        idle();
        Preference preference = activity.findPreference(key);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches the row by identity with the preference object and passes the row's own view
            // as the clicked view, as a real tap does.
            if (adapter.getItem(i) == preference) list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
        }
        // Whatever dialog the click opened becomes the one that press, set, view and picker act
        // on.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    private void camera(int tab) {
        // The photo and car categories each have their own tab bar, so both are switched to keep
        // them on the same camera.
        cat("photoprefcat").tabLayout.getTabAt(tab).view.performClick();
        cat("carprefcat").tabLayout.getTabAt(tab).view.performClick();
    }

    /** Taps a list's entry; the dismissal the list posts to its window Robolectric leaves undone. */
    private void choose(String key, int item) {
        pick(key);
        shadowOf(dialog).clickOnItem(item);
        dialog.dismiss();
        // The idle afterwards lets the list show the new summary.
        idle();
    }

    private void press(int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    private NumberPicker picker(int id) {
        return dialog.findViewById(id);
    }

    private void set(int id, Object value) {
        // The value's type picks the widget: an Integer sets a NumberPicker, a Boolean checks a
        // checkbox or switch, and anything else is typed into an EditText.
        if (value instanceof Integer) picker(id).setValue((Integer) value);
        else if (value instanceof Boolean) ((CompoundButton) view(id)).setChecked((Boolean) value);
        else ((EditText) view(id)).setText((String) value);
    }

    @Test
    public void builtInCameraTabsLoadEachCamerasSettings() {
        // CurrentCamId 1 makes the screen open on the front camera's tab.
        prefs.edit().putInt("CurrentCamId", 1).apply();
        open();
        TabLayout tabs = cat("photoprefcat").tabLayout;
        assertEquals(2, tabs.getTabCount());
        assertEquals("Back camera", tabs.getTabAt(0).getText());
        assertEquals("Front camera", tabs.getTabAt(1).getText());
        // The screen opens on the camera in use, here the front camera without zoom.
        assertEquals(1, tabs.getSelectedTabPosition());
        // Camera 1's stored photo_res1 is 640 x 480, which is 307200 pixels, shown as 0.3M with a
        // 4:3 aspect.
        assertEquals("0.3M (4:3) 640 x 480", summary("photoprefcat", "photo_resolution"));
        // Camera 1 has no zoom ratios stored, and it has no zoom row either.
        assertNull(cat("photoprefcat").findPreference("zoomPhoto"));
        assertNull(cat("photoprefcat").findPreference("usbcam_resolution"));
        assertEquals("Middle (480p, 30fps)", summary("videoprefcat", "video_resolution"));
        assertNull(cat("carprefcat").findPreference("usbcar_videoresolution"));

        // Selecting tab 0 sets the static cameraIndex and reloads every row with camera 0's
        // values.
        tabs.getTabAt(0).view.performClick();
        assertEquals(0, MyPreferenceCat.cameraIndex);
        // 4000 x 3000 is 12 million pixels, shown as 12M with a 4:3 aspect.
        assertEquals("12M (4:3) 4000 x 3000", summary("photoprefcat", "photo_resolution"));
        // zoom0 is 1, the second of the ratios 100,250,350, shown as 2.5x.
        assertEquals("Zoom 2.5x", summary("photoprefcat", "zoomPhoto"));
        // Fixed focus, the default, is not supported by camera 0: auto is stored instead.
        assertEquals("Autofocus", summary("photoprefcat", "focusmodephoto"));
        assertEquals("auto", prefs.getString("focusModePhoto0", ""));

        // A USB camera plugged in while the screen is open adds its tab in front.
        prefs.edit().putString("usbCameras", "5").apply();
        // Nothing else is called after the write, so the preference change alone is what rebuilds
        // the tab bar.
        assertEquals(3, tabs.getTabCount());
        assertEquals("USB camera", tabs.getTabAt(0).getText());
    }

    @Test
    public void usbCameraTabComesFirstAndLocksBuiltInOnlySettings() {
        // USB camera 5 with its preview sizes and chosen resolution; preview is stored as on so
        // that the USB tab can be seen forcing it off.
        prefs.edit().putString("usbCameras", "5").putString("supportedpreviewsizesUsb5", "1280 x 720;640 x 480")
                .putString("usbcam_res5", "1280 x 720").putBoolean("preview", true).apply();
        open();
        TabLayout tabs = cat("photoprefcat").tabLayout;
        MyPreferenceCat photo = cat("photoprefcat");
        CheckBoxPreference preview = (CheckBoxPreference) photo.findPreference("preview");
        CheckBoxPreference fullSize = (CheckBoxPreference) photo.findPreference("fullsizephoto");
        assertEquals(3, tabs.getTabCount());
        assertEquals("USB camera", tabs.getTabAt(0).getText());
        assertEquals(0, tabs.getSelectedTabPosition());
        // 1280 x 720 is about 0.92 million pixels, shown as 0.9M with a 16:9 aspect.
        assertEquals("0.9M (16:9) 1280 x 720", summary("photoprefcat", "usbcam_resolution"));
        assertNull(photo.findPreference("photo_resolution"));
        // On the USB tab, preview is disabled and unchecked, while full-size photo is checked and
        // cannot be changed.
        assertFalse(preview.isEnabled() || preview.isChecked());
        assertTrue(fullSize.isChecked() && !fullSize.isEnabled());
        // The video category swaps the built-in audio row for the USB one.
        assertNotNull(cat("videoprefcat").findPreference("videoAudioUsb"));
        assertNull(cat("videoprefcat").findPreference("videoAudio"));

        // Tab 2 is the second built-in camera.
        tabs.getTabAt(2).view.performClick();
        // The USB tab takes position 0, so tab 2 maps to built-in camera 1.
        assertEquals(1, MyPreferenceCat.cameraIndex);
        assertNull(photo.findPreference("usbcam_resolution"));
        assertEquals("0.3M (4:3) 640 x 480", summary("photoprefcat", "photo_resolution"));
        // Leaving the USB tab enables both checkboxes again.
        assertTrue(preview.isEnabled() && fullSize.isEnabled());
    }

    @Test
    public void listChoiceIsKeptForTheCameraOfTheSelectedTab() {
        open();
        // Both tab bars are put on camera 1 before choosing.
        camera(1);
        // Entry 0 of camera 1's photo sizes is 1280 x 720; entry 1 of the car resolutions is the
        // one shown as High.
        choose("photo_resolution", 0);
        choose("car_resolution", 1);
        // Shown at once (tab 1 is only reselected), kept for camera 1, while camera 0 keeps its own.
        for (int tab : new int[]{1, 0, 1}) {
            // Tab 1 first checks that the summaries changed at once, tab 0 that camera 0 kept its
            // own values, and tab 1 again that the choices were reloaded from storage.
            camera(tab);
            assertEquals(tab == 1 ? "0.9M (16:9) 1280 x 720" : "12M (4:3) 4000 x 3000", summary("photoprefcat", "photo_resolution"));
            assertEquals(tab == 1 ? "High (480p, 30fps)" : "Middle (480p, 30fps)", summary("carprefcat", "car_resolution"));
        }
    }

    @Test
    public void eachPickerSavesItsKeysOnOkOnly() {
        // zoom0 starts at 0, so the later save of 1 is a visible change.
        prefs.edit().putInt("zoom0", 0).apply();
        open();
        // The delay dialog reuses the npSense picker id.
        pick("delay");
        set(R.id.npSense, 3);
        press(AlertDialog.BUTTON_POSITIVE);
        pick("sense");
        set(R.id.npSense, 8);
        press(AlertDialog.BUTTON_POSITIVE);
        pick("sense");
        set(R.id.npSense, 2);
        // Cancel leaves sense at the 8 saved just before.
        press(AlertDialog.BUTTON_NEGATIVE);
        pick("interval");
        set(R.id.npM, 2);
        set(R.id.npS, 5);
        // The stored interval is minutes times 60 plus seconds: 2 and 5 give 125.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, prefs.getInt("delay", -1));
        assertEquals(8, prefs.getInt("sense", -1));
        assertEquals(125, prefs.getInt("interval", -1));

        // A while-motion switch turned on and cancelled is not saved by the next OK.
        pick("video_length");
        set(R.id.chbxwhilemotion, true);
        press(AlertDialog.BUTTON_NEGATIVE);
        // Picker index 6 stands for 15 s; reopened, the stored 15 s shows as index 6 again.
        pick("video_length");
        set(R.id.npSense, 6);
        // Index 6 is saved as 15 and sets video_mode to definedlength.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(15, prefs.getInt("video_length", -1));
        assertEquals("definedlength", prefs.getString("video_mode", ""));
        pick("video_length");
        assertEquals(6, picker(R.id.npSense).getValue());
        set(R.id.chbxwhilemotion, true);
        // Turning on while-motion shows its explanatory text.
        assertEquals(View.VISIBLE, view(R.id.txtwhilemotion).getVisibility());
        set(R.id.npSense, 2);
        // With while-motion on, index 2 stores 7 as the while-motion length, switches the mode and
        // zeroes video_length.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(7, prefs.getInt("whilemotion_length", -1));
        assertEquals("whilemotion", prefs.getString("video_mode", ""));
        assertEquals(0, prefs.getInt("video_length", -1));

        // Ratios 100,250,350 offer 1x..4x; 3x (300) is as near to 250 as to 350 and keeps the earlier one.
        pick("zoomPhoto");
        assertEquals(4, picker(R.id.npSense).getMaxValue());
        set(R.id.npSense, 3);
        press(AlertDialog.BUTTON_POSITIVE);
        // 1 is the stored index into the ratio list, that is 250.
        assertEquals(1, prefs.getInt("zoom0", -1));

        pick("archivesize");
        // np2 starts disabled; both values are stored joined by a semicolon.
        assertFalse(view(R.id.np2).isEnabled());
        set(R.id.np1, 2);
        set(R.id.np2, 6);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2;6", prefs.getString("archivesize", ""));

        pick("focusmodephoto");
        assertTrue(((CompoundButton) view(R.id.auto)).isChecked());
        // Camera 0 lists only auto and macro, so the fixed and infinity buttons are disabled and
        // auto is preselected.
        assertFalse(view(R.id.fixed).isEnabled() || view(R.id.infinity).isEnabled());
        view(R.id.macro).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The focus mode is stored under a key suffixed with the camera index, here 0.
        assertEquals("macro", prefs.getString("focusModePhoto0", ""));
    }

    @Test
    public void stunTurnDialogSavesServersAndSummary() {
        // A TURN server is stored in advance, so the dialog can be seen to prefill it.
        prefs.edit().putString("turnserver", "turn:relay.example.org").apply();
        open();
        pick("turn");
        // With STUN off its server field is disabled, and the TURN username field stays hidden
        // until TURN is switched on.
        assertFalse(view(R.id.editText5).isEnabled());
        assertEquals(View.GONE, view(R.id.editText7).getVisibility());
        set(R.id.switch3, true);
        set(R.id.editText5, "stun:stun.example.org");
        set(R.id.switch4, true);
        assertEquals("turn:relay.example.org", ((EditText) view(R.id.editText6)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.editText7).getVisibility());
        set(R.id.editText7, "user");
        press(AlertDialog.BUTTON_POSITIVE);
        // Without a password TURN stays off, though what was typed is kept.
        assertTrue(prefs.getBoolean("stun", false));
        assertEquals("stun:stun.example.org", prefs.getString("stunserver", ""));
        assertFalse(prefs.getBoolean("turn", true));
        assertEquals("user", prefs.getString("turnusername", ""));
        // The summary shows the typed STUN server, but TURN reads default because TURN stayed off.
        assertEquals("STUN: stun:stun.example.org\nTURN: default", activity.findPreference("turn").getSummary());

        pick("turn");
        assertTrue(((CompoundButton) view(R.id.switch3)).isChecked());
        set(R.id.switch4, true);
        set(R.id.editText7, "user");
        set(R.id.editText8, "secret");
        set(R.id.editText5, "");
        // Emptying the STUN server turns STUN off even though its switch stays on; with a password
        // TURN turns on, and its stored server appears in the summary.
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("stun", true));
        assertTrue(prefs.getBoolean("turn", false));
        assertEquals("secret", prefs.getString("turnuserpwd", ""));
        assertEquals("STUN: default\nTURN: turn:relay.example.org", activity.findPreference("turn").getSummary());
    }
}
