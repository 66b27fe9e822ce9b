package com.dorroto.phototrap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import app.services.EventListener;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import toast.MessageToast;

/**
 * Screen for adding or editing one camera. The "action" intent extra picks the mode, and
 * CameraSettingsFragment, tagged "AddEditFragment", holds the settings UI.
 */
public class AddEditCamera extends AppCompatActivity implements EventListener{
    String action;
    private final ActivityResultLauncher<ScanOptions> scanLauncher;
    public AddEditCamera() {
        super();
        // Registering in the constructor meets the AndroidX rule that launchers are registered
        // before the activity reaches STARTED. Registering later, for example from a menu click,
        // throws.
        scanLauncher = registerForActivityResult(new ScanContract(), new ActivityResultCallback<ScanIntentResult>() {
            @Override
            public void onActivityResult(ScanIntentResult result) {
                AddEditCamera.this.onScanResult(result);
            }
        });

    }

    /**
     * Notification channels exist only from API 26, so older devices get nothing here. Calling
     * this again with the same id keeps the sound, lights and vibration fixed at first creation.
     * Changing them needs a new channel id.
     */
    private void createPushChannel() {
        String soundFile = "android.resource://" + getPackageName() + "/" + R.raw.beep;
        Uri soundUri = Uri.parse(soundFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            NotificationChannel chan = new NotificationChannel("pushnotifchannel",
                    getString(R.string.pushnotifchannel), NotificationManager.IMPORTANCE_DEFAULT);
            chan.enableLights(true);
            chan.enableVibration(true);
            chan.setSound(soundUri,audioAttributes);
            NotificationManager nManager = getSystemService(NotificationManager.class);
            nManager.createNotificationChannel(chan);
        }
    }

    /**
     * Returns null when no "camNames" entry is stored, because split on null throws and is caught.
     * It also returns null on any other read failure. LinkedHashSet keeps the stored order and
     * drops duplicate names.
     */
    Set<String> readCameraNames() {
        try {
            Set<String> cameraNames = new LinkedHashSet<>();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String camNames = sharedPreferences.getString("camNames",null);
            String[] names = camNames.split(";");
            Collections.addAll(cameraNames, names);
            return cameraNames;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * A null getContents() means the scan produced no code. A non-null code goes to the fragment,
     * found by the tag set in onCreate.
     */
    private void onScanResult(ScanIntentResult result) {
        // handle QRCode result
        if (result.getContents() == null) {
            Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
        }
        else {
            CameraSettingsFragment fragment = (CameraSettingsFragment) getFragmentManager().findFragmentByTag("AddEditFragment");
            fragment.applyScannedCode(result.getContents());
        }
    }

    /**
     * Stores names as one string with a trailing separator: {"cam1","cam2"} becomes "cam1;cam2;".
     * split(";") drops the trailing empty piece, so reading gives back the two names. A name
     * containing ';' would be split into several names. Passing null removes the list.
     */
    void writeCameraNames(Set<String> cameraNames) {
        if (cameraNames == null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().
                    putString("camNames",null).apply();
            return;
        }
        String[] names = cameraNames.toArray(new String[0]);
        String camNames = "";
        for (String s : names) camNames += s + ";";
        PreferenceManager.getDefaultSharedPreferences(this).edit().
                putString("camNames",camNames).apply();
    }


    /**
     * Deletion only starts from "Ok". Cancel just closes the dialog.
     */
    public void confirmDeleteCamera() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.delcamera);
        builder.setPositiveButton("Ok", new DeleteCameraListener(this));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    public void downloadarchiveinfo(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.downloadarchivehelp);
        builder.setPositiveButton("Ok",null);
        builder.show();
    }

    public void emaildownloadinfo(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.emaildownloadhelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void emailfrominfo(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.emailfromhelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void emailnotifinfo(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.emailnotifhelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Uses a TextView instead of setMessage so LinkMovementMethod makes links in the text
     * clickable. Padding is in pixels.
     */
    public void emailtoinfo(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.hint);
        final TextView message = new TextView(this);
        message.setPadding(32,16,32,16);
        message.setTextSize(16);
        message.setTextColor(Color.BLACK);
        message.setText(R.string.emailtohelp);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void foregroundinfo(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.foregroundhelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * The message depends on which help icon was tapped. An id not listed here shows a dialog with
     * only a title and "Ok".
     */
    public void help(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.hint);
        switch (view.getId()) {
            case R.id.camnamehelp: builder.setMessage(R.string.camnamehelp);
                break;
            case R.id.phonehelp : builder.setMessage(R.string.phonehelp);
                break;
            case R.id.cloudhelp : builder.setMessage(R.string.prefcloudhelp);
                break;
            case R.id.memhelp : builder.setMessage(R.string.memhelp);
                break;
            // Same clickable-link text view as emailtoinfo.
            case R.id.receivingemailhelp :
                final TextView message = new TextView(this);
                message.setPadding(32,16,32,16);
                message.setTextSize(16);
                message.setTextColor(Color.BLACK);
                message.setText(R.string.emailtohelp);
                message.setMovementMethod(LinkMovementMethod.getInstance());
                builder.setView(message);
                break;
            case R.id.mmshelp : builder.setMessage(R.string.mmshelp);
                break;
            case R.id.sendingemailhelp : builder.setMessage(R.string.emailfromhelp);
                break;
            case R.id.imageView5 : builder.setMessage(R.string.pwddialoghelp);
                break;
            case R.id.usbcamhelp : builder.setMessage(R.string.usbcamhelp);
                break;
        }
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void publish(String topic, Object object) {
        if (topic.equals("isAuthenticated")) {
            String userID = (String) object;
            if (!userID.isEmpty()) {
                MessageToast.success(this, getString(R.string.cloudconnected), Toast.LENGTH_SHORT).show();
                DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference("users");
                DatabaseReference userRef = usersRef.child(userID).child("registrationtoken");
                // Clears the stored registration token, then writes the current one from
                // preferences. The token is "" if none has been saved yet.
                userRef.removeValue();
                String token = PreferenceManager.getDefaultSharedPreferences(this).getString("token","");
                userRef.setValue(token);
                createPushChannel();
            }
            else {
                // Tells a rejected login apart from having no active network, so the right error
                // is shown.
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();
                if (isConnected) MessageToast.error(this,getString(R.string.failedlogin), Toast.LENGTH_LONG).show();
                else MessageToast.error(this,getString(R.string.failednetw),Toast.LENGTH_LONG).show();

            }
        }

    }

    public void notifsettingsinfo(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.hint);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setMessage(R.string.notifsettingshelp26);
        else builder.setMessage(R.string.notifsettingshelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "action" must be present: add mode compares it with "add", and every other value is
        // treated as edit.
        this.action = getIntent().getStringExtra("action");

        if (this.action.equals("add")) {
            getSupportActionBar().setTitle(R.string.addcamera);
            // In add mode the shared "camname" preference is reset to empty before the fragment is
            // created.
            PreferenceManager.getDefaultSharedPreferences(this).edit().
                    putString("camname", "").apply();
        }
        else {
            getSupportActionBar().setTitle(R.string.editcamera);
        }

        // The "AddEditFragment" tag must match the lookups in onScanResult, onBackPressed and
        // DeleteCameraListener. This uses the framework fragment manager, not the support one.
        getFragmentManager().beginTransaction().
                replace(android.R.id.content, new CameraSettingsFragment(),"AddEditFragment").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs each time the menu is shown. The scan listener is attached in both modes; the delete
     * listener only in edit mode, and delete is hidden in add mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem scan = menu.findItem(R.id.scan);
        scan.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Options passed to scanLauncher; the result comes back through onScanResult.
                ScanOptions options = new ScanOptions();
                options.setDesiredBarcodeFormats("QR_CODE");
                options.setPrompt("Scan a barcode");
                options.setCameraId(0);
                options.setBeepEnabled(true);
                options.setBarcodeImageEnabled(true);
                options.setCaptureActivity(AnyOrientationCaptureActivity.class);
                scanLauncher.launch(options);
                return true;
            }
        });
        if (getIntent().getStringExtra("action").equals("edit")) {
            MenuItem del = menu.findItem(R.id.del);
            del.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    confirmDeleteCamera();
                    return true;
                }
            });
        }
        else {
            MenuItem del = menu.findItem(R.id.del);
            del.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void opennotifsettings(View view) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()).
                    putExtra(Settings.EXTRA_CHANNEL_ID, "Messages");
        }
        else {
            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", getPackageName())
                    .putExtra("app_uid", getApplicationInfo().uid);
        }

        // Starting the settings screen can fail on devices without a matching activity. The error
        // is only logged, and the screen stays open.
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void smtpinfo(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.smtphelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void smtprefreshinfo(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,R.style.AlertDialogRoundedCorners);
        builder.setTitle(R.string.hint);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * super is not called, so the fragment decides whether and when the activity closes.
     */
    @Override
    public void onBackPressed() {
        CameraSettingsFragment fragment = (CameraSettingsFragment) getFragmentManager().findFragmentByTag("AddEditFragment");
        fragment.handleBackPressed();
    }
}
