/*
 * Shows an update prompt whose mode comes from the launching intent's action. With "forced",
 * closing the dialog in any way marks exit as requested, stops HeadSetService and finishes every
 * activity in the task; with any other action it closes only this activity. The update button
 * downloads the APK at the "address" extra through DownloadManager when the package name contains
 * "phototrapsms", and opens that address in a chooser in all other cases.
 */
package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class forcedUpdate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forced_update);
        AlertDialog.Builder builder = new AlertDialog.Builder(forcedUpdate.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.attention);

        // The launching intent must carry an action, since a null one throws here.
        if (getIntent().getAction().equals("forced")) {
            builder.setMessage(R.string.forcedupdatetext);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MainActivity.exitRequested = true;
                    stopService(new Intent(forcedUpdate.this, HeadSetService.class));
                    finishAffinity();
                }
            });
            // An AlertDialog is dismissed after any button press, so in forced mode even the
            // update button ends in this exit path.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MainActivity.exitRequested = true;
                    stopService(new Intent(forcedUpdate.this, HeadSetService.class));
                    finishAffinity();
                }
            });
        } else {
            builder.setMessage(R.string.notforcedupdatetext);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            // Dismissal follows cancel and every button, so all ways of leaving the dialog end in
            // finish.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        // The same update button is used in both modes; its result is then handled by the dismiss
        // listener of the chosen mode.
        builder.setPositiveButton(R.string.common_google_play_services_update_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getPackageName().contains("phototrapsms")) {
                    try {
                        String url = getIntent().getStringExtra("address");
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        request.setAllowedOverRoaming(false);

                        // The title and file name are the text after the last slash, so an address
                        // ending in "/app-update.apk" gives "app-update.apk".
                        request.setTitle(url.substring(url.lastIndexOf("/") + 1));
                        request.setDescription(getString(R.string.downloadingphototrap));
                        request.setVisibleInDownloadsUi(true);
                        // Saves into the app's own external files folder, in a PhototrapSmsUpdates
                        // subfolder.
                        request.setDestinationInExternalFilesDir(forcedUpdate.this, null, "/PhototrapSmsUpdates/" + url.substring(url.lastIndexOf("/") + 1));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // With the package-archive MIME type, the finished download can be opened
                        // as an installable package.
                        request.setMimeType("application/vnd.android.package-archive");
                        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                        // Only local receivers get this request to stop; the dialog's dismiss
                        // listener closes this screen.
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("stopApplication"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("address")));
                    // The task is finished before the chooser starts, so the chooser is given a
                    // new task of its own.
                    finishAffinity();
                    startActivity(Intent.createChooser(install, getString(R.string.updatewith)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });

        builder.show();
    }
}
