/*
 * Turns a named profile into fourteen feature flags and keeps them in memory and in the default
 * shared preferences. applyProfile gets a semicolon-separated string for the profile from
 * AuthManager's remote config, or uses a built-in string when none is loaded, and reads each
 * position into a flag. When a flag is not "true", it also switches off the user settings that
 * depend on it. With camera permission granted, it then picks a version label for the profile and
 * opens MainActivity with that label as subtitle.
 */
package com.dorroto.phototrap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

import app.services.AuthManager;

public class AppConfig {
    Context context;
    /**
     * Each flag holds the text "true" or "false" as read from the feature string; only an exact
     * "true" counts as enabled in the checks below.
     */
    public String pictureHighAllowed;
    public String videoHighAllowed;
    public String watermarkDisabled;
    public String emailSendingAllowed;
    public String remoteControlAllowed;
    public String liveVideoAllowed;
    public String liveVideoNonInterAllowed;
    public String otherFolderAllowed;
    public String autoStartAllowed;
    public String gdriveSendingAllowed;
    public String gdriveArchivingAllowed;
    public String emailArchivingAllowed;
    public String usbCameraAllowed;
    public String preRecordingAllowed;
    public String middleHd;
    String versionLabel;
    String profile;
    AuthManager configStore;
    /**
     * Raw feature string from the last applyProfile call; empty until then, and returned unchanged
     * by getFeatures.
     */
    private String features = "";
    public static BillingClient billingClient;
    /**
     * Static and shared by all instances; each new AppConfig replaces it with an empty map.
     */
    public static Map<String, SkuDetails> skuDetailsMap;

    /**
     * Every flag set here starts at "false" and the profile at demo, so until applyProfile runs
     * the object describes the most limited profile.
     */
    public AppConfig(Context context) {
        this.context = context;
        pictureHighAllowed = "false";
        videoHighAllowed = "false";
        watermarkDisabled = "false";
        emailSendingAllowed = "false";
        remoteControlAllowed = "false";
        liveVideoAllowed = "false";
        liveVideoNonInterAllowed = "false";
        otherFolderAllowed = "false";
        gdriveSendingAllowed = "false";
        gdriveArchivingAllowed = "false";
        emailArchivingAllowed = "false";
        usbCameraAllowed = "false";
        middleHd = "false";

        versionLabel = "";
        profile="demo";
        configStore = new AuthManager(context);
        skuDetailsMap = new HashMap<>();
    }

    /**
     * The built-in string enables positions 2 to 5 (watermark off, email sending, remote control,
     * live video) and leaves the rest "false".
     */
    public void applyProfile(String profile) {
        // Fallback feature set used when remote config is not available
        features = AuthManager.remoteConfig != null ? AuthManager.remoteConfig.getString(profile) : "false;false;true;true;true;true;false;false;false;false;false;false;false;false";
        // Positions are fixed, from 0 for high picture quality to 13 for pre-recording; a string
        // with fewer than fourteen parts throws at the first missing index, the catch prints it,
        // and flags from that index on keep their earlier values.
        String[] featuresTemp = features.split(";");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            this.profile = profile;
            // The requested name is saved before the demo check below, so the stored profile stays
            // as requested even when the label falls back to demo.
            prefs.edit().putString("profile", this.profile).apply();
            pictureHighAllowed = featuresTemp[0];
            prefs.edit().putString("pictureHighAllowed", pictureHighAllowed).apply();
            videoHighAllowed = featuresTemp[1];
            prefs.edit().putString("videoHighAllowed", videoHighAllowed).apply();
            watermarkDisabled = featuresTemp[2];
            prefs.edit().putString("watermarkDisabled", watermarkDisabled).apply();
            emailSendingAllowed = featuresTemp[3];
            prefs.edit().putString("emailSendingAllowed", emailSendingAllowed).apply();
            // A feature that is not allowed also forces its user setting off, so a setting saved
            // under a profile that had the feature does not stay active.
            if(!emailSendingAllowed.equals("true")) prefs.edit().putBoolean("email", false).apply();

            remoteControlAllowed = featuresTemp[4];
            prefs.edit().putString("remoteControlAllowed", remoteControlAllowed).apply();
            liveVideoAllowed = featuresTemp[5];
            prefs.edit().putString("liveVideoAllowed", liveVideoAllowed).apply();
            liveVideoNonInterAllowed = featuresTemp[6];
            prefs.edit().putString("liveVideoNonInterAllowed", liveVideoNonInterAllowed).apply();
            otherFolderAllowed = featuresTemp[7];
            prefs.edit().putString("otherFolderAllowed", otherFolderAllowed).apply();

            autoStartAllowed = featuresTemp[8];
            // From this flag on the values are saved as booleans, not strings, so these keys must
            // be read with getBoolean.
            prefs.edit().putBoolean("autoStartAllowed", autoStartAllowed.equals("true")).apply();
            if(!autoStartAllowed.equals("true")) prefs.edit().putString("autostart", "off").apply();

            gdriveSendingAllowed = featuresTemp[9];
            prefs.edit().putBoolean("gdriveSendingAllowed", gdriveSendingAllowed.equals("true")).apply();
            if(!gdriveSendingAllowed.equals("true")) {
                prefs.edit().putBoolean("gdrive", false).apply();
                prefs.edit().putBoolean("carsendgdrive",false).apply();
            }

            gdriveArchivingAllowed = featuresTemp[10];
            prefs.edit().putBoolean("gdriveArchivingAllowed", gdriveArchivingAllowed.equals("true")).apply();
            if(!gdriveArchivingAllowed.equals("true")) prefs.edit().putBoolean("gdrivearchive", false).apply();

            emailArchivingAllowed = featuresTemp[11];
            prefs.edit().putBoolean("emailArchivingAllowed", emailArchivingAllowed.equals("true")).apply();
            if(!emailArchivingAllowed.equals("true")) prefs.edit().putBoolean("emailarchive", false).apply();

            usbCameraAllowed = featuresTemp[12];
            prefs.edit().putBoolean("usbCameraAllowed", usbCameraAllowed.equals("true")).apply();

            preRecordingAllowed = featuresTemp[13];
            prefs.edit().putBoolean("preRecordingAllowed", preRecordingAllowed.equals("true")).apply();
            // Both pre-recording settings, for the built-in camera and USB, are cleared in one
            // edit.
            if(!preRecordingAllowed.equals("true")) prefs.edit().putBoolean("videoPreRecording", false).putBoolean("videoPreRecordingUsb", false).apply();

            // This is a substring test on the whole string: if every position is "false", the
            // label is the demo one whatever was requested; only the parameter changes, not the
            // saved profile.
            if (!features.contains("true"))
                profile = "demo";

            // Without camera permission no label is chosen and MainActivity is not started;
            // versionLabel keeps its earlier value.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // A profile name matching none of these cases leaves versionLabel unchanged.
                switch (profile) {
                    case "demo":
                        versionLabel = context.getString(R.string.demoversion);
                        break;
                    case "base":
                        // A base profile whose fourteen flags are all "true" contains no "false"
                        // and gets the full label; a single "false" gives the basic one.
                        if (features.contains("false"))
                            versionLabel = context.getString(R.string.basicversion);
                        else
                            versionLabel = context.getString(R.string.fullversion);
                        break;
                    case "full":
                        versionLabel = context.getString(R.string.premiumversion);
                        break;
                    case "pro":
                        versionLabel = context.getString(R.string.proversion);
                        break;
                    case "trial":
                        versionLabel = context.getString(R.string.trialversion);
                        break;
                }
                // The new-task flag is needed because the context may not be an Activity.
                if (!MainActivity.usbArmed)
                    context.startActivity(new Intent(context, MainActivity.class).putExtra("subTitle", versionLabel).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String getFeatures() {
        return features;
    }

}
