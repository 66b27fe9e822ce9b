/*
 * Robolectric tests that call AppConfig.applyProfile and then check what it leaves behind: the
 * values written to the default preferences, which entries the settings screen locks, and the
 * MainActivity restart whose "subTitle" extra carries the version label. Each test starts with
 * camera permission granted, the static usbArmed flag cleared and a fresh AppConfig. The static
 * remote config is set back to null after each test, so a fake installed by one test cannot reach
 * the next. With no remote config, each profile is expected to use a built-in feature list.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.services.AuthManager;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * AppConfig writes to and the assertions read from this one default preference store.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private AppConfig config;

    @Before
    public void cameraGranted() {
        // The restart that labelAfter reads is expected only with this permission granted and
        // usbArmed false, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity.usbArmed = false;
        config = new AppConfig(app);
    }

    @After
    public void defaultRemoteConfig() {
        // remoteConfig is a static field, so a fake left in place would change the labels of every
        // later test.
        AuthManager.remoteConfig = null;
    }

    /** A remote config answering the same feature list for every profile. */
    private static void remoteFeatures(String features) {
        // The anonymous subclass overrides only getString, so every key gets the same
        // semicolon-separated list, whichever profile is asked for.
        AuthManager.remoteConfig = new FirebaseRemoteConfig() {
            @Override
            public synchronized String getString(String key) {
                return features;
            }
        };
    }

    /** Applies the profile and returns the subtitle MainActivity is restarted with. */
    private String labelAfter(String profile) {
        config.applyProfile(profile);
        // getNextStartedActivity takes the intent off the queue and gives null when nothing was
        // started, so a missing restart fails here on getComponent.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // The restart comes from an application context rather than an activity, so the new-task
        // flag has to be set.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return start.getStringExtra("subTitle");
    }

    private boolean settingEnabled(String key) {
        // A new SettingsActivity is built on each call so that it reads the preferences the last
        // applyProfile wrote.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).create().get();
        return settings.findPreference(key).isEnabled();
    }

    @Test
    public void eachProfileSetsItsFeaturesLabelAndSettings() {
        // Both settings are switched on first so the test can see the base profile switch them
        // off.
        prefs.edit().putBoolean("gdrive", true).putBoolean("videoPreRecording", true).apply();
        assertEquals(app.getString(R.string.basicversion), labelAfter("base"));
        assertEquals("base", prefs.getString("profile", ""));
        assertEquals("true", prefs.getString("pictureHighAllowed", ""));
        // Settings of features the profile lacks are switched off and locked on the settings screen.
        assertFalse(prefs.getBoolean("gdriveSendingAllowed", true) || prefs.getBoolean("gdrive", true));
        // Pre-recording is also switched off by the base profile, though the test does not lock it
        // on the settings screen.
        assertFalse(prefs.getBoolean("videoPreRecording", true));
        assertFalse(settingEnabled("gdrive"));

        // gdrive is switched on again because the base profile cleared it; the full profile is
        // expected to keep it on and allow sending.
        prefs.edit().putBoolean("gdrive", true).apply();
        assertEquals(app.getString(R.string.premiumversion), labelAfter("full"));
        assertTrue(prefs.getBoolean("gdriveSendingAllowed", false) && prefs.getBoolean("gdrive", false));
        assertTrue(settingEnabled("gdrive") && settingEnabled("gdrivearchive"));

        assertEquals(app.getString(R.string.proversion), labelAfter("pro"));
        assertEquals(app.getString(R.string.trialversion), labelAfter("trial"));
        assertEquals(app.getString(R.string.demoversion), labelAfter("demo"));
        // The field holds the last applied profile's value, here the demo's, as the text "false"
        // rather than a boolean.
        assertEquals("false", config.pictureHighAllowed);
        assertFalse(settingEnabled("carsendgdrive"));
    }

    @Test
    public void featureListsDecideTheLabelAndAFallbackServesWithoutRemoteConfig() {
        // A paid profile that grants nothing is shown as the demo.
        remoteFeatures("false;false;false;false;false;false;false;false;false;false;false;false;false;false");
        assertEquals(app.getString(R.string.demoversion), labelAfter("full"));
        // The base profile granting everything is the full version.
        remoteFeatures("true;true;true;true;true;true;true;true;true;true;true;true;true;true");
        assertEquals(app.getString(R.string.fullversion), labelAfter("base"));

        // Clearing the fake mid-test sends applyProfile back to the built-in lists, so "pro"
        // yields the pro label and its fixed flag values.
        AuthManager.remoteConfig = null;
        assertEquals(app.getString(R.string.proversion), labelAfter("pro"));
        assertEquals("false", config.pictureHighAllowed);
        assertEquals("true", config.watermarkDisabled);
        assertEquals("true", config.remoteControlAllowed);
        assertFalse(prefs.getBoolean("gdriveSendingAllowed", true));
    }

    @Test
    public void mainActivityIsNotRestartedWithoutCameraPermissionOrWhileUsbArmed() {
        // With the camera denied, no restart is expected, but the profile's preferences are still
        // written.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        config.applyProfile("full");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("true", prefs.getString("pictureHighAllowed", ""));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // usbArmed alone blocks the restart even with permission granted; it is reset afterwards
        // because the static flag outlives the test.
        MainActivity.usbArmed = true;
        config.applyProfile("full");
        assertNull(shadowOf(app).getNextStartedActivity());
        MainActivity.usbArmed = false;
    }
}
