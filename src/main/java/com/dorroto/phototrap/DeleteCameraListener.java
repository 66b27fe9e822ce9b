package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles "Ok" on the delete-camera dialog for the camera named by the intent's "camname" extra.
 * That camera owns two preference files: camname and camname + "_remctrl".
 */
class DeleteCameraListener implements DialogInterface.OnClickListener {
    final AddEditCamera camera;
    DeleteCameraListener(AddEditCamera camera) {
        super();
        this.camera = camera;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(camera);
        final String camera_location = prefs.getString("photoDirConsole","");
        Intent intent = camera.getIntent();
        String camname = intent.getStringExtra("camname");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            camera.deleteSharedPreferences(camname);
            camera.deleteSharedPreferences(camname + "_remctrl");
        }
        else {
            // Before API 24, with no deleteSharedPreferences, each file is first emptied with a
            // synchronous commit(), then its XML file is removed.
            camera.getSharedPreferences(camname, Context.MODE_PRIVATE).edit().clear().commit();
            String shared_pref_directory = camera.getFilesDir().getParent() + "/shared_prefs/";
            File pref = new File(shared_pref_directory + camname + ".xml");
            pref.delete();
            camera.getSharedPreferences(camname + "_remctrl", Context.MODE_PRIVATE).edit().clear().commit();
            pref = new File(shared_pref_directory + camname + "_remctrl.xml");
            pref.delete();
        }
        Set<String> cameraS = camera.readCameraNames();
        boolean receivingEmailEnabled = true;
        if (cameraS != null) {
            List<String> camNames = new ArrayList<>(cameraS);
            camNames.remove(camname);
            // The removed camera was not the last one, so the rest are written back. A HashSet
            // does not keep their earlier order.
            if (camNames.size() > 0) {
                camera.writeCameraNames(new HashSet<>(camNames));
                for (String s : camNames) {
                    boolean emailConfigured = camera.getSharedPreferences(s, Context.MODE_PRIVATE).
                            getString("smtp", "disabled").equals("enabled");
                    boolean emailOrpushNotifEnabled = camera.getSharedPreferences(s, Context.MODE_PRIVATE).
                            getString("notif", "disabled").equals("enabled") ||
                            camera.getSharedPreferences(s, Context.MODE_PRIVATE).
                                    getString("push", "enabled").equals("enabled");
                    // A camera needs incoming e-mail when "smtp" is enabled and either "notif" or
                    // "push" is. "push" counts as enabled when unset. The first camera that needs
                    // it stops the scan and keeps the listener running.
                    receivingEmailEnabled = !(emailConfigured & emailOrpushNotifEnabled);
                    if (!receivingEmailEnabled) break;
                }
                // no remaining camera needs incoming e-mail: stop the IMAP idle listener
                if (receivingEmailEnabled) {
                    camera.getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().
                            putString("push", "disabled").apply();
                    Intent i = new Intent(camera, IMAPListener.class);
                    i.putExtra("action", "stopidle");
                    camera.startService(i);
                }
            } else {
                // No cameras remain, so the list is removed and incoming e-mail is stopped
                // whatever the settings are.
                camera.writeCameraNames(null);
                camera.getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().
                        putString("push", "disabled").apply();
                Intent i = new Intent(camera, IMAPListener.class);
                i.putExtra("action", "stopidle");
                camera.startService(i);
            }
            // A "photoDirConsole" value starting with "content" is handled through DocumentFile.
            // Anything else is a filesystem path holding a subdirectory per camera.
            boolean usessaf = prefs.getString("photoDirConsole", "").startsWith("content");
            Object target = usessaf ?
                    DocumentFile.fromTreeUri(camera, Uri.parse(prefs.getString("photoDirConsole", ""))).
                            findFile(camname) : new File(camera_location + "/", camname);
            // mkdirs makes sure the path is a directory, so listFiles below returns an array
            // rather than null, unless the folder cannot be made (an empty setting names one at the
            // filesystem root): then there is nothing to list or delete.
            if (!usessaf) ((File)target).mkdirs();
            // An empty photo directory is removed at once. A non-empty one needs confirmation, and
            // the activity closes either way.
            if (usessaf ? ((DocumentFile)target).listFiles().length > 0 :
                    ((File)target).listFiles() != null && ((File)target).listFiles().length > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(camera, R.style.AlertDialogRoundedCorners);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.deldir2);
                builder.setPositiveButton(R.string.yes, new ConfirmDeleteListener(this,usessaf,target));
                builder.setNegativeButton(R.string.no, new CancelDeleteListener(this));
                builder.show();
            } else {
                if (usessaf) ((DocumentFile)target).delete();
                else ((File)target).delete();
                camera.finish();
            }
        }
        // App shortcuts exist from API 25. This runs straight away, while the delete-directory
        // dialog may still be open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            ((CameraSettingsFragment) camera.getFragmentManager().findFragmentByTag("AddEditFragment")).
                updateShortcut(false, camname);
    }
}
