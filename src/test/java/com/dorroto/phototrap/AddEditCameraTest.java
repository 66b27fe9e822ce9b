package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.client.android.Intents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.services.AuthManager;

@RunWith(RobolectricTestRunner.class)
public class AddEditCameraTest {
    private Application app;
    private SharedPreferences prefs;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        dir = new File(app.getFilesDir(), "console");
        prefs.edit().putString("photoDirConsole", dir.getPath()).apply();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private AddEditCamera open(String action, String camname) {
        return Robolectric.buildActivity(AddEditCamera.class, new Intent(app, AddEditCamera.class).putExtra("action", action)
                .putExtra("camname", camname).putExtra("consoleDir", dir.getPath())).setup().get();
    }

    private static CameraSettingsFragment settings(AddEditCamera screen) {
        return (CameraSettingsFragment) screen.getFragmentManager().findFragmentByTag("AddEditFragment");
    }

    private static EditTextPreference text(AddEditCamera screen, String key) {
        return (EditTextPreference) settings(screen).findPreference(key);
    }

    private static SwitchPreference check(AddEditCamera screen, String key) {
        return (SwitchPreference) settings(screen).findPreference(key);
    }

    private static void clickMenu(AddEditCamera screen, int id) {
        Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(id, 0);
    }

    private static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private List<String> shortcuts() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) ids.add(s.getId());
        return ids;
    }

    /** Saves an edited camera with the given cloud login, as the back key does. */
    private void saveCloud(String camname, String login, String password) {
        AddEditCamera screen = open("edit", camname);
        check(screen, "cloudConsole").setChecked(true);
        text(screen, "cloudConsolelogin").setText(login);
        text(screen, "cloudConsolepwd").setText(password);
        screen.onBackPressed();
        idle();
    }

    @Test
    public void addedCameraIsSavedAndEditingItKeepsTheNameList() {
        prefs.edit().putString("camNames", "cam0;").apply();
        AddEditCamera add = open("add", null);
        text(add, "camname").setText("Back yard");
        text(add, "phone").setText("+100");
        text(add, "keepFilesNumber").setText("25");
        check(add, "smtp").setChecked(true);
        add.onBackPressed();

        assertTrue(add.isFinishing());
        SharedPreferences cam = app.getSharedPreferences("Back_yard", Context.MODE_PRIVATE);
        assertEquals("+100", cam.getString("phone", null));
        assertEquals(25, cam.getInt("keepFilesNumber", 0));
        assertEquals("enabled", cam.getString("smtp", null));
        assertEquals("enabled", cam.getString("push", null));
        assertFalse(cam.getBoolean("cloudConsole", true));
        assertEquals("cam0;Back_yard;", prefs.getString("camNames", null));
        assertEquals("Back_yard", prefs.getString("camname", null));
        assertTrue(new File(dir, "Back_yard").isDirectory());
        assertTrue(shortcuts().contains("Back_yard"));
        Intent imports = shadowOf(add).getNextStartedActivity();
        assertEquals(updatedbWithSmtp.class.getName(), imports.getComponent().getClassName());
        assertEquals("addcam", imports.getStringExtra("action"));
        assertNotNull(imports.getStringExtra("edit"));
        assertEquals("Back_yard", imports.getStringExtra("camname"));

        AddEditCamera edit = open("edit", "Back_yard");
        assertEquals("+100", text(edit, "phone").getText());
        assertEquals("25", text(edit, "keepFilesNumber").getText());
        assertTrue(check(edit, "smtp").isChecked());
        assertFalse(text(edit, "camname").isEnabled());
        text(edit, "phone").setText("+200");
        check(edit, "smtp").setChecked(false);
        check(edit, "mms").setChecked(true);
        edit.onBackPressed();

        assertEquals("+200", cam.getString("phone", null));
        assertEquals("disabled", cam.getString("smtp", null));
        assertTrue(cam.getBoolean("mms", false));
        assertEquals("cam0;Back_yard;", prefs.getString("camNames", null));
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void everyHelpButtonShowsItsHint() {
        AddEditCamera screen = open("edit", "cam1");
        ListView list = settings(screen).getView().findViewById(android.R.id.list);
        int[][] helps = {{R.id.camnamehelp, R.string.camnamehelp}, {R.id.phonehelp, R.string.phonehelp},
                {R.id.cloudhelp, R.string.prefcloudhelp}, {R.id.imageView5, R.string.pwddialoghelp},
                {R.id.receivingemailhelp, R.string.emailtohelp}, {R.id.sendingemailhelp, R.string.emailfromhelp},
                {R.id.mmshelp, R.string.mmshelp}, {R.id.memhelp, R.string.memhelp}};
        for (int[] help : helps) {
            View button = null;
            for (int i = 0; button == null && i < list.getAdapter().getCount(); i++)
                button = list.getAdapter().getView(i, null, list).findViewById(help[0]);
            button.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence shown = help[0] == R.id.receivingemailhelp ?
                    ((TextView) shadowOf(dialog).getView()).getText() : shadowOf(dialog).getMessage();
            assertEquals(screen.getString(help[1]), shown.toString());
        }
    }

    @Test
    public void scannedCodeFillsTheSettingsAndCancelFillsNothing() {
        AddEditCamera screen = open("edit", "cam1");
        clickMenu(screen, R.id.scan);
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "cloudConsolelogin=me@example.com;cloudConsolepwd=pw1;camname=x"));
        assertEquals("me@example.com", text(screen, "cloudConsolelogin").getText());
        assertEquals("pw1", text(screen, "cloudConsolepwd").getText());
        assertTrue(check(screen, "cloudConsole").isChecked());
        assertEquals("cam1", text(screen, "camname").getText());

        clickMenu(screen, R.id.scan);
        scan = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("pw1", text(screen, "cloudConsolepwd").getText());

        // adding a camera scans as well, and its name is still open to the code
        AddEditCamera add = open("add", null);
        clickMenu(add, R.id.scan);
        scan = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "camname=Gate;phone=+300"));
        assertEquals("Gate", text(add, "camname").getText());
        assertEquals("+300", text(add, "phone").getText());
    }

    @Test
    public void cloudSignInRegistersThePushTokenAndFailureTellsLoginFromNetwork() {
        prefs.edit().putString("token", "push-token-7").apply();
        saveCloud("cam1", "console@example.com", "secret");
        assertEquals(app.getString(R.string.cloudconnected), ShadowToast.getTextOfLatestToast());
        final Object[] stored = new Object[1];
        FirebaseDatabase.getInstance().getReference("users/" + AuthManager.uid + "/registrationtoken")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        stored[0] = snapshot.getValue(Object.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        assertEquals("push-token-7", stored[0]);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("pushnotifchannel"));

        // No password: the remote default "cloudpwd" is empty, so the cloud refuses.
        saveCloud("cam2", "console@example.com", "");
        assertEquals(app.getString(R.string.failedlogin), ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        saveCloud("cam2", "console@example.com", "");
        assertEquals(app.getString(R.string.failednetw), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingACameraWithAnEmptyFolderStopsImapWhenNoneNeedsItAndDropsItsShortcut() {
        prefs.edit().putString("camNames", "cam1;cam2;").apply();
        app.getSharedPreferences("cam2", Context.MODE_PRIVATE).edit().putString("smtp", "enabled")
                .putString("notif", "disabled").putString("push", "disabled").apply();
        open("edit", "cam1").onBackPressed();
        assertTrue(shortcuts().contains("cam1"));

        AddEditCamera screen = open("edit", "cam1");
        clickMenu(screen, R.id.del);
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        assertFalse(new File(dir, "cam1").exists());
        assertTrue(app.getSharedPreferences("cam1", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("cam2;", prefs.getString("camNames", null));
        assertFalse(shortcuts().contains("cam1"));
        assertEquals("disabled", app.getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("push", null));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(IMAPListener.class.getName(), stop.getComponent().getClassName());
        assertEquals("stopidle", stop.getStringExtra("action"));
    }

    @Test
    public void aFullFolderIsKeptOrDeletedAsConfirmed() throws Exception {
        File photo = new File(dir, "cam1/p.jpg");
        for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            prefs.edit().putString("camNames", "cam1;").apply();
            photo.getParentFile().mkdirs();
            photo.createNewFile();
            AddEditCamera screen = open("edit", "cam1");
            clickMenu(screen, R.id.del);
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals(app.getString(R.string.deldir2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            clickDialog(answer);
            assertTrue(screen.isFinishing());
            assertNull(prefs.getString("camNames", null));
            for (int i = 0; i < 100 && photo.getParentFile().exists() && answer == DialogInterface.BUTTON_POSITIVE; i++) Thread.sleep(20);
            assertEquals(answer == DialogInterface.BUTTON_NEGATIVE, photo.exists());
            assertEquals(answer == DialogInterface.BUTTON_NEGATIVE, photo.getParentFile().exists());
        }
    }
}
