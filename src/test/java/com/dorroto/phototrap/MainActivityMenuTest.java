/*
 * Robolectric tests that launch MainActivity the way the launcher does and check what it opens and
 * shows. They cover the options menu's screens, buy and restore when Play billing yields no
 * offers, an update prompt chosen by the installed versionCode, one PermissionDialog start per
 * missing permission kind, and the profile subtitle. start() records every controller so that
 * tearDown can destroy each screen. started() drains the shadow application's record of started
 * activities into short strings. That record still holds the launch's own starts, so a test calls
 * started() once after start() and later checks see only what a click opened.
 */
package com.dorroto.phototrap;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** From the app's start: menu screens, buy/restore without Play billing, update prompt, permissions, subtitle. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Newest controller first, so index 0 is always the latest start;
     * profileSubtitleShowsInActionBar relies on this to deliver an intent to it.
     */
    final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // a live screen would hear the next test's broadcasts
        for (ActivityController<MainActivity> controller : controllers) controller.destroy();
    }

    MainActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start and resume before it is stored and
        // returned.
        controllers.add(0, Robolectric.buildActivity(MainActivity.class, launch).setup());
        return controllers.get(0).get();
    }

    /** Activities started since the last call, oldest first: "Class [action] [permission|address]". */
    List<String> started() {
        // Runs posted work first, so starts scheduled on the main looper are recorded before the
        // queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> list = new ArrayList<>();
        // The queue hands back the newest start first, so each entry is inserted at the front to
        // give oldest first.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            String extra = i.hasExtra("permission") ? i.getStringExtra("permission") : i.getStringExtra("address");
            // The short name of a class in the app package begins with a dot, which substring(1)
            // drops. A missing action or extra prints as " null" and is cut, so
            // ".SettingsActivity" with neither becomes "SettingsActivity".
            list.add(0, (i.getComponent().getShortClassName().substring(1) + " " + i.getAction() + " " + extra).replace(" null", ""));
        }
        return list;
    }

    /** Starts the app and gives "[action] [extra]" of each start of one screen. */
    List<String> opened(String screen) {
        start();
        // Matching the name plus a space keeps out other screens whose names merely begin with it,
        // and the rest is the action and extra: "forcedUpdate update <address>" becomes "update
        // <address>". A start of the screen with neither action nor extra has no trailing space
        // and is not counted.
        return started().stream().filter(s -> s.startsWith(screen + " "))
                .map(s -> s.substring(screen.length() + 1)).collect(Collectors.toList());
    }

    /**
     * A new menu on each call, created and then prepared, so item visibility reflects the
     * activity's state at that moment, such as the buy item hidden once paid.
     */
    static Menu menu(MainActivity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void click(MainActivity activity, int id) {
        assertTrue(activity.onOptionsItemSelected(menu(activity).findItem(id)));
    }

    @Test
    public void menuOpensSettingsAboutAndConsole() {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        MainActivity activity = start();
        // Drops the starts made by the launch itself.
        started();
        click(activity, R.id.settings);
        assertEquals(List.of("SettingsActivity"), started());
        click(activity, R.id.about);
        assertEquals(List.of("HelpDialog"), started());
        click(activity, R.id.console);
        assertEquals(List.of("Console"), started());
    }

    @Test
    public void buyAndRestoreStayUnpaidWithoutBillingPurchaseAppliesProfile() {
        MainActivity activity = start();
        for (int id : new int[] {R.id.buy, R.id.restorepurchases}) {
            // Cleared before each item, so the "demo" check shows that the failed billing itself
            // applies the demo profile.
            prefs.edit().remove("profile").apply();
            click(activity, id);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.main_billingfailed), ShadowToast.getTextOfLatestToast());
            assertEquals("demo", prefs.getString("profile", ""));
            assertTrue(prefs.getBoolean("notpaid", true));
            assertTrue(menu(activity).findItem(R.id.buy).isVisible());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no offers, so no purchase flow
        // a purchase broadcast applies the bought profile (paid state set by the test alone)
        prefs.edit().putBoolean("notpaid", false).putString("purchasedProductId", MainActivity.SUBS_SKU).apply();
        // Sent through LocalBroadcastManager; the receiver reads the paid flag and product id put
        // just above and switches to the full profile.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("purchase"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("full", prefs.getString("profile", ""));
        assertFalse(menu(activity).findItem(R.id.buy).isVisible());
    }

    @Test
    public void updatePromptForcedOrOfferedByVersion() {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        // shipped defaults: latestversion 1, forcedversion 0; the app is versionCode 1
        String address = " market://details?id=com.dorroto.phototrap";
        // Indexed by 1 - version. versionCode 1 gives index 0, no prompt; 0 gives index 1, an
        // offered update; -1 gives index 2, a forced one.
        List<?>[] expected = {List.of(), List.of("update" + address), List.of("forced" + address)};
        for (int version = 1; version >= -1; version--) {
            // Changed before each opened(), which starts a new screen that reads it.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = version;
            assertEquals(expected[1 - version], opened("forcedUpdate"));
        }
    }

    @Test
    public void asksEachMissingPermissionKind() {
        assertEquals(List.of("audiovideo"), opened("PermissionDialog"));
        shadowOf(app).grantPermissions(CAMERA);
        assertEquals(List.of("audio"), opened("PermissionDialog"));
        shadowOf(app).denyPermissions(CAMERA);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        assertEquals(List.of("video"), opened("PermissionDialog"));
        shadowOf(app).grantPermissions(CAMERA);
        // With mms on, SMS sending and phone state are also asked for, each by its own start and
        // in that order.
        prefs.edit().putBoolean("mms", true).apply();
        assertEquals(List.of("sendsms", "phonestate"), opened("PermissionDialog"));
        shadowOf(app).grantPermissions(SEND_SMS, READ_PHONE_STATE);
        assertEquals(List.of(), opened("PermissionDialog"));
        // storage is asked for only below Android 10
        int sdk = Build.VERSION.SDK_INT;
        // Restored in finally, so a failing assertion does not leave SDK 28 in place for later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(List.of("file"), opened("PermissionDialog"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void profileSubtitleShowsInActionBar() {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        MainActivity activity = start();
        // the unpaid start applies the demo profile, which sends its label to this singleTop screen
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        // Delivers the intent to the existing instance through its controller, as a singleTop
        // launch would, rather than creating a second screen.
        controllers.get(0).newIntent(sent);
        assertEquals(app.getString(R.string.demoversion), activity.getSupportActionBar().getSubtitle());
    }
}
