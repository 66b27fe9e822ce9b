package com.dorroto.phototrap;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import app.services.AuthManager;

/**
 * The settings of one camera, kept in getSharedPreferences(camname). AddEditCamera shows it under
 * the tag "AddEditFragment"; the values are written only by handleBackPressed.
 */
public class CameraSettingsFragment extends PreferenceFragment {
    private static final String[] textKeys = {"phone", "cloudConsolelogin", "cloudConsolepwd", "sendingemail"};
    private static final String[] enabledKeys = {"smtp", "notif", "push"};
    boolean addMode;

    public CameraSettingsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.camera_preferences);
        Intent intent = getActivity().getIntent();
        addMode = intent.getStringExtra("action").equals("add");
        // A camera keeps its name: it names its settings file, its folder and its shortcut.
        EditTextPreference name = text("camname");
        name.setEnabled(addMode);
        if (addMode) {
            name.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("camname", ""));
            return;
        }
        String camname = intent.getStringExtra("camname");
        name.setText(camname);
        SharedPreferences cam = getActivity().getSharedPreferences(camname, Context.MODE_PRIVATE);
        for (String key : textKeys) text(key).setText(cam.getString(key, ""));
        for (String key : enabledKeys)
            check(key).setChecked(cam.getString(key, key.equals("push") ? "enabled" : "disabled").equals("enabled"));
        check("cloudConsole").setChecked(cam.getBoolean("cloudConsole", false));
        check("mms").setChecked(cam.getBoolean("mms", false));
        int keep = cam.getInt("keepFilesNumber", 0);
        text("keepFilesNumber").setText(keep > 0 ? String.valueOf(keep) : "");
    }

    private EditTextPreference text(String key) {
        return (EditTextPreference) findPreference(key);
    }

    private SwitchPreference check(String key) {
        return (SwitchPreference) findPreference(key);
    }

    private static String valueOf(EditTextPreference preference) {
        return preference.getText() == null ? "" : preference.getText().trim();
    }

    /**
     * A scanned code holds "key=value" pairs separated by ';' for the text settings, e.g.
     * "cloudConsolelogin=me@mail.com;cloudConsolepwd=secret". A cloud login turns the cloud on.
     */
    void applyScannedCode(String code) {
        for (String pair : code.split(";")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            Preference preference = findPreference(pair.substring(0, eq).trim());
            if (preference instanceof EditTextPreference && preference.isEnabled())
                ((EditTextPreference) preference).setText(pair.substring(eq + 1));
        }
        if (!valueOf(text("cloudConsolelogin")).isEmpty()) check("cloudConsole").setChecked(true);
    }

    /**
     * Saves the camera under its name (spaces become '_', as the list shows them back), adds it
     * to the name list, makes its folder, starts the e-mail import and the cloud sign-in its
     * settings ask for, and closes the screen. Without a name nothing is saved.
     */
    void handleBackPressed() {
        AddEditCamera activity = (AddEditCamera) getActivity();
        String camname = valueOf(text("camname")).replace(" ", "_");
        if (camname.isEmpty()) {
            activity.finish();
            return;
        }
        SharedPreferences.Editor cam = activity.getSharedPreferences(camname, Context.MODE_PRIVATE).edit();
        for (String key : textKeys) cam.putString(key, valueOf(text(key)));
        for (String key : enabledKeys) cam.putString(key, check(key).isChecked() ? "enabled" : "disabled");
        boolean cloud = check("cloudConsole").isChecked();
        cam.putBoolean("cloudConsole", cloud);
        cam.putBoolean("mms", check("mms").isChecked());
        String keep = valueOf(text("keepFilesNumber"));
        cam.putInt("keepFilesNumber", keep.isEmpty() ? 0 : Integer.parseInt(keep));
        cam.apply();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("camname", camname).apply();

        Set<String> cameraNames = activity.readCameraNames();
        if (cameraNames == null) cameraNames = new LinkedHashSet<>();
        cameraNames.add(camname);
        activity.writeCameraNames(cameraNames);

        String consoleDir = activity.getIntent().getStringExtra("consoleDir");
        if (consoleDir.startsWith("content")) {
            DocumentFile tree = DocumentFile.fromTreeUri(activity, Uri.parse(consoleDir));
            if (tree.findFile(camname) == null) tree.createDirectory(camname);
        } else {
            new File(consoleDir, camname).mkdirs();
        }

        // A camera that reports its e-mails needs the IMAP listener; updatedbWithSmtp starts it
        // after the import ("edit"), and a new camera searches all its mails ("addcam").
        if (check("smtp").isChecked()) {
            if (check("notif").isChecked() || check("push").isChecked())
                activity.getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().
                        putString("push", "enabled").apply();
            Intent smtp = new Intent(activity, updatedbWithSmtp.class).putExtra("camname", camname).putExtra("edit", "true");
            if (addMode) smtp.putExtra("action", "addcam");
            activity.startActivity(smtp);
        } else if (addMode && check("mms").isChecked()) {
            activity.startActivity(new Intent(activity, updatedbWithMMS.class).
                    putExtra("camname", camname).putExtra("newcam", true));
        }

        // The cloud answers AddEditCamera.publish("isAuthenticated", ...), which registers this
        // phone's push token. An empty password falls back to the remote config one, as in Live.
        String login = valueOf(text("cloudConsolelogin"));
        if (cloud && !login.isEmpty()) {
            AuthManager authManager = new AuthManager(activity);
            authManager.setListener(activity);
            String password = valueOf(text("cloudConsolepwd"));
            if (password.isEmpty()) password = AuthManager.remoteConfig.getString("cloudpwd");
            authManager.signIn(login, password);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) updateShortcut(true, camname);
        activity.finish();
    }

    /**
     * A launcher shortcut per camera, with the camera name as id, opening its live view.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    void updateShortcut(boolean add, String camname) {
        Context context = getActivity();
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (add) {
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, camname)
                    .setShortLabel(camname.replace("_", " "))
                    .setIcon(Icon.createWithResource(context, R.drawable.phototrap_icon1))
                    .setIntent(new Intent(context, Live.class).setAction(Intent.ACTION_VIEW).putExtra("camname", camname))
                    .build();
            shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));
        } else {
            shortcutManager.removeDynamicShortcuts(Collections.singletonList(camname));
        }
    }
}
