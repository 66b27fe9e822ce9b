/*
 * Backs up, restores and uploads app files to Google Drive for a signed-in account. Two static
 * DriveBackupHelper instances do the Drive work: driveHelper for the photo, backup and console
 * folders, and archiveDriveHelper for archive uploads. The setup, export and import methods build
 * these helpers, and the upload methods read the target folder ids from shared preferences, which
 * the folder-creation callbacks write. Each export and import runs on its own thread and starts
 * helper calls one at a time. Between dependent calls it polls the static DriveBackupHelper.idle
 * flag every 500 ms until the flag turns true or instance.cancelled is set. Progress appears in a
 * single notification, with tag "gdrive" and id 32, whose cancel action broadcasts "cancelUpload".
 */
package com.dorroto.phototrap;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements DriveBackupHelper.ErrorListener so that helper errors pass through onError to the
 * listener given to setErrorListener. Only exportData and exportBackup register this object with
 * their helper.
 */
public class UpdateFlow implements DriveBackupHelper.ErrorListener {

    /**
     * Static, so every UpdateFlow shares it. setupPhotoTrapFolder, exportData, exportBackup,
     * importData and importBackup replace it. The other exports and imports, cancelTransfers and
     * the deleteOld methods use whichever helper was built last, so one of the builders must have
     * run before them.
     */
    public static DriveBackupHelper driveHelper;
    /**
     * Built by setupVideoArchive or setupCarArchive, so the later call wins. The upload methods
     * that use it do nothing while it is null.
     */
    public static DriveBackupHelper archiveDriveHelper;
    /**
     * Not assigned in this class. Worker threads read its cancelled flag and call its notification
     * and handedOn methods, so the instance that started a worker and this one must be the same
     * for cancels to reach it.
     */
    static UpdateFlow instance;
    /**
     * Counts files handed to a helper by the current export, not uploads that have finished. Each
     * export resets it to 0 before handing anything on. In the picture exports it is also passed
     * as the number shown in the notification text.
     */
    static int transferredCount;
    /**
     * False while a backup worker hands files on, true once it has handed on its last (see lastHandedOn).
     * MainActivity's receiver ends the backup when it is true and transferredCount files are up, and sets it back.
     */
    static volatile boolean handedOn;
    /**
     * Created lazily by createEmailSignInClient, from signOutEmail or before getEmailSignInIntent
     * is called.
     */
    GoogleSignInClient emailSignInClient;
    /**
     * Created by createSignInClient or createSignInClientWithAppData. Whichever ran last decides
     * the scopes that getDriveSignInIntent asks for.
     */
    GoogleSignInClient driveSignInClient;
    /**
     * Only cancelTransfers sets this to true. setupPhotoTrapFolder and every export and import
     * reset it. Worker loops check instance.cancelled, so a cancel reaches them only when instance
     * is this object.
     */
    boolean cancelled;
    Context context;
    /**
     * Reused for every notification update, so a field set in one state, such as auto-cancel or
     * the content intent from a failure, stays until a later state sets it again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private ErrorListener errorListener;

    /**
     * Prepares notification support only. No Drive helper or sign-in client exists until one of
     * the setup, export, import or create methods runs.
     */
    public UpdateFlow(Context context) {
        this.context = context;
        // These fields start null in a new object, so this block and the builder block run once
        // per instance.
        if (notificationManager == null) {
            // Android O and later show nothing without a channel. Creating the "sendingMessages"
            // channel again with the same id just updates it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationManager = context.getSystemService(NotificationManager.class);
                NotificationChannel channel = new NotificationChannel("sendingMessages", "Sending Messages", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
        // Starts as an ongoing notification with an indeterminate progress bar. Dismissing it
        // (delete intent, request code 77) and pressing Cancel (request code 88) both broadcast
        // "cancelUpload". The different request codes keep them as two separate PendingIntents.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(context, "sendingMessages")
                    .setContentTitle(context.getString(R.string.uploadingtogdrive))
                    .setSmallIcon(R.drawable.cloudupload)
                    .setOngoing(true)
                    .setGroup("sendingGroup")
                    .setProgress(100, 0, true)
                    .setDeleteIntent(PendingIntent.getBroadcast(context, 77, new Intent("cancelUpload"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .addAction(R.drawable.cloudupload, context.getString(R.string.cancel), PendingIntent.getBroadcast(context, 88, new Intent("cancelUpload"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Builds the Drive client first if needed, then signs it out. onComplete runs on success and
     * on failure alike, so the toast appears either way.
     */
    public void disconnectDrive() {
        if (driveSignInClient == null) {
            createSignInClient();
        }
        driveSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Toast.makeText(context, R.string.drivedisconnected, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The sign-out result is not observed, so a failure goes unreported.
     */
    public void signOutEmail() {
        if (emailSignInClient == null) {
            createEmailSignInClient();
        }
        emailSignInClient.signOut();
    }

    /**
     * The parent id is the folder id that createPhotoTrapFolder's success callback stored. Until
     * that callback has run, the list holds the getString default instead of a real folder id.
     */
    void uploadToPhotoTrapFolder(String fileName) {
        List<String> parents = new ArrayList<>();
        Log.d("4444", "gdrive parents " + context.getSharedPreferences("gdrivefolders", Context.MODE_PRIVATE).getString("Phototrap", ""));
        parents.add(context.getSharedPreferences("gdrivefolders", Context.MODE_PRIVATE).getString("Phototrap", ""));
        if (driveHelper != null) {
            // A name starting with "content" is sent as a content URI; any other name is treated
            // as a file path. Nothing is uploaded while driveHelper is null.
            if (fileName.startsWith("content")) {
                driveHelper.uploadFileFromUri(parents, fileName);
            } else {
                driveHelper.uploadFileToDrive(parents, fileName);
            }
        }
    }

    /**
     * The message picks the notification state. Null means upload progress with a time-left
     * number. "export", "exportpictures", "import" and "importpictures" are progress states. Any
     * other text is shown as is, except "uploadfailedquota" and the localized backupfailed string,
     * which get special handling. mActions is a restricted field, hence the SuppressLint.
     */
    @SuppressLint("RestrictedApi")
    void updateProgressNotification(String message, int timeLeftSeconds) {
        // Each progress branch clears mActions before addAction, so exactly one Cancel button
        // remains. Without the clear, every update would add another. For example, (null, 30) sets
        // the text to R.string.left formatted with 30.
        if (message == null) {
            // upload progress message
            notificationBuilder.mActions.clear();
            notificationBuilder.setContentTitle(context.getString(R.string.uploadingtogdrive))
                    .setProgress(100, 0, true)
                    .addAction(R.drawable.cloudupload, context.getString(R.string.cancel), PendingIntent.getBroadcast(context, 88, new Intent("cancelUpload"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.left, timeLeftSeconds)))
                    .setContentText(context.getString(R.string.left, timeLeftSeconds));
        } else if (message.equals("export")) {
            // exporting progress message
            notificationBuilder.mActions.clear();
            // The text is the email of the last signed-in account.
            // GoogleSignIn.getLastSignedInAccount returns null when nobody is signed in, so this
            // state needs a signed-in account.
            notificationBuilder.setSmallIcon(R.drawable.cloudupload)
                    .setContentTitle(context.getString(R.string.backuping))
                    .setContentText(GoogleSignIn.getLastSignedInAccount(context.getApplicationContext()).getEmail())
                    .setProgress(100, 0, true)
                    .addAction(R.drawable.cloudupload, context.getString(R.string.cancel), PendingIntent.getBroadcast(context, 88, new Intent("cancelUpload"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else if (message.equals("exportpictures")) {
            // exporting progress message
            notificationBuilder.mActions.clear();
            // A negative number shows the finishing text. The callers here pass 0 when starting,
            // then transferredCount, for example 12 after twelve pictures, so they show the
            // R.string.left text.
            notificationBuilder.setSmallIcon(R.drawable.cloudupload)
                    .setContentTitle(context.getString(R.string.backuping2))
                    .setContentText(timeLeftSeconds >= 0 ? context.getString(R.string.left, timeLeftSeconds) : context.getString(R.string.finishing))
                    .setProgress(100, 0, true)
                    .addAction(R.drawable.cloudupload, context.getString(R.string.cancel), PendingIntent.getBroadcast(context, 88, new Intent("cancelUpload"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else if (message.equals("import")) {
            // importing progress message
            notificationBuilder.mActions.clear();
            notificationBuilder.setSmallIcon(R.drawable.clouddownload)
                    .setContentTitle(context.getString(R.string.importing))
                    .setProgress(100, 0, true)
                    .addAction(R.drawable.cloudupload, context.getString(R.string.cancel), PendingIntent.getBroadcast(context, 88, new Intent("cancelUpload"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else if (message.equals("importpictures")) {
            // importing pictures progress message
            notificationBuilder.mActions.clear();
            notificationBuilder.setSmallIcon(R.drawable.clouddownload)
                    .setContentTitle(context.getString(R.string.importingpictures))
                    .setContentText(timeLeftSeconds >= 0 ? context.getString(R.string.left, timeLeftSeconds) : context.getString(R.string.finishing))
                    .setProgress(100, 0, true)
                    .addAction(R.drawable.cloudupload, context.getString(R.string.cancel), PendingIntent.getBroadcast(context, 88, new Intent("cancelUpload"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            // Quota failure: tapping opens the account's storage management page in a browser.
            // Auto-cancel removes the notification on tap, progress (0, 0, false) hides the bar,
            // and clearing the actions drops Cancel, since nothing is running. The shown text
            // becomes gdrivefull with the account email.
            if (message.equals("uploadfailedquota")) {
                // failed message
                // click action = open the storage management page
                Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.google.com/AccountChooser?service=lso&continue=https://one.google.com/storage/management"));
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 202, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentTitle(context.getString(R.string.uploadfailed2))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setProgress(0, 0, false);
                notificationBuilder.mActions.clear();
                message = context.getApplicationContext().getString(R.string.gdrivefull, GoogleSignIn.getLastSignedInAccount(context.getApplicationContext()).getEmail());
            } else if (message.equals(context.getString(R.string.backupfailed))) {
                // failed message
                notificationBuilder.setContentTitle(context.getString(R.string.backuprestorefailed))
                        .setAutoCancel(true)
                        .setProgress(0, 0, false);
                notificationBuilder.mActions.clear();
                // The caller must pass exactly context.getString(R.string.backupfailed) to reach
                // this branch. The text is blanked because the title already carries the message.
                message = "";
            }
            // Any other message keeps the title and actions from the previous state and only
            // replaces the text.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message);
        }
        // Posting again with the same tag and id replaces the earlier notification instead of
        // adding one.
        notificationManager.notify("gdrive", 32, notificationBuilder.build());
        // On N and later, MainActivity.foregroundNotification is also posted again under id -99
        // when it exists. cancelNotification removes that id as well.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (MainActivity.foregroundNotification != null)
                notificationManager.notify(-99, MainActivity.foregroundNotification);
        }
    }

    void uploadToVideoArchive(String fileName) {
        List<String> parents = new ArrayList<>();
        // setupVideoArchive and setupCarArchive store the archive folder id under "VideoArchive".
        parents.add(context.getSharedPreferences("gdrivearchivefolders", Context.MODE_PRIVATE).getString("VideoArchive", ""));
        if (archiveDriveHelper != null) {
            if (fileName.startsWith("content")) {
                archiveDriveHelper.uploadFileFromUri(parents, fileName);
            } else {
                archiveDriveHelper.uploadFileToDrive(parents, fileName);
            }
        }
    }

    void uploadToBackupFolder(String fileName) {
        List<String> parents = new ArrayList<>();
        // No code in this class writes "BackupFolder", so the id must come from elsewhere.
        parents.add(context.getSharedPreferences("gdrivearchivefolders", Context.MODE_PRIVATE).getString("BackupFolder", ""));
        if (archiveDriveHelper != null) {
            if (fileName.startsWith("content")) {
                archiveDriveHelper.uploadFileFromUri(parents, fileName);
            } else {
                archiveDriveHelper.uploadFileToDrive(parents, fileName);
            }
        }
    }

    public void setupPhotoTrapFolder(GoogleSignInAccount account) {
        // Resets the cancel flag so that an earlier cancelTransfers does not stop the next worker.
        cancelled = false;
        // Replaces the shared helper, then looks up or creates a folder named after the app under
        // the Drive root. The folder id is stored asynchronously, so uploads that start before the
        // callback runs use the old or default parent.
        driveHelper = new DriveBackupHelper(createDriveService(this.context, account, "PhotoTrap"), context);
        createPhotoTrapFolder(this.context.getString(R.string.app_name), "root");
    }

    public void setupVideoArchive(GoogleSignInAccount account) {
        // Both archive setups write the same "VideoArchive" key, so setting up the car archive
        // replaces the video archive folder id, and the reverse.
        archiveDriveHelper = new DriveBackupHelper(createDriveService(this.context, account, "PhotoTrap"), context);
        createVideoArchiveFolder(this.context.getString(R.string.videoarchive), "root");
    }

    public void setupCarArchive(GoogleSignInAccount account) {
        archiveDriveHelper = new DriveBackupHelper(createDriveService(this.context, account, "PhotoTrap"), context);
        createVideoArchiveFolder(this.context.getString(R.string.cararchive), "root");
    }

    /**
     * Removes both the progress notification and the -99 one that updateProgressNotification also
     * posts on N and later.
     */
    void cancelNotification() {
        notificationManager.cancel("gdrive", 32);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            notificationManager.cancel(-99);
        }
    }

    void cancelTransfers() {
        // driveHelper must exist. Stopping the executor first halts queued helper work; workers
        // then see the flag at their next poll, within 500 ms, or before their next file.
        driveHelper.stopBackupExecutor();
        cancelled = true;
    }

    // this creates a folder for the archive and stores its id
    public void createVideoArchiveFolder(String folderName, String parentId) {
        // getOrCreateFolder returns a Task with the folder id. A failure is ignored and leaves the
        // previously stored id in place.
        archiveDriveHelper.getOrCreateFolder(folderName, parentId)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        context.getSharedPreferences("gdrivearchivefolders", Context.MODE_PRIVATE).edit().putString("VideoArchive", result).apply();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    // this creates a folder for photos
    public void createPhotoTrapFolder(String folderName, String parentId) {
        // Same flow as the archive folder, but the id goes to "gdrivefolders" and a failure is
        // only printed.
        driveHelper.getOrCreateFolder(folderName, parentId)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        context.getSharedPreferences("gdrivefolders", Context.MODE_PRIVATE).edit().putString("Phototrap", result).apply();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });
    }


    // this exports preference files
    public void exportData(GoogleSignInAccount account, boolean highPriority) {
        // Worker steps: with highPriority, make sure the picture backup folder exists; then sync
        // picture backup files in export mode; then hand each shared_prefs file to the helper.
        // Each helper step waits for idle before the next one.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Built inside the thread, so the static driveHelper is swapped only once the
                // worker starts. Registering this object sends the helper's errors to onError.
                driveHelper = new DriveBackupHelper(createDriveService(context, account, "Phototrap"), context);
                driveHelper.setErrorListener(UpdateFlow.this);
                if (highPriority) {
                    // idle is cleared before the call so that the wait loop cannot pass on a stale
                    // true left by earlier work. It ends when idle is set back or the cancel flag
                    // is set.
                    DriveBackupHelper.idle = false;
                    driveHelper.getOrCreatePictureBackupFolder();

                    // wait for driveHelper to finish
                    while (!DriveBackupHelper.idle && !instance.cancelled) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                DriveBackupHelper.idle = false;
                // The flag is true here; importData passes false to the same call.
                driveHelper.syncPictureBackupFiles(true);

                // wait for driveHelper to finish
                while (!DriveBackupHelper.idle && !instance.cancelled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                // upload preference files
                transferredCount = 0;
                handedOn = false;
                // Lists the app's own shared_prefs directory. Every file there is uploaded, not
                // only the ones this app wrote.
                File[] prefFiles = new File(context.getApplicationInfo().dataDir + "/shared_prefs").listFiles();
                for (File prefFile : prefFiles) {
                    if (instance.cancelled) break;
                    driveHelper.uploadBackupFile(prefFile.getAbsolutePath());
                    // Counted after the hand-off. For example, four pref files give 4, unless a
                    // cancel breaks the loop earlier.
                    transferredCount++;
                }
                // Called whether or not the loop was cancelled. lastHandedOn then sets handedOn
                // only if the run was not cancelled.
                lastHandedOn();

            }
        }).start();
        // Runs on the calling thread right after the worker starts, so the notice appears while
        // the worker is still setting up.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            updateProgressNotification("export", 0);
        } else {
            Toast.makeText(context, this.context.getString(R.string.exportstarted), Toast.LENGTH_SHORT).show();
        }
    }

    // this backs up preference files to the console folder
    public void exportBackup(GoogleSignInAccount account, boolean highPriority) {
        // Same shape as exportData, but everything targets the console folder. The id that
        // getOrCreateConsoleFolder returns is used for both the sync and every upload.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                driveHelper = new DriveBackupHelper(createDriveService(context, account, "Phototrap"), context);
                driveHelper.setErrorListener(UpdateFlow.this);

                // create console folder
                DriveBackupHelper.idle = false;
                // The id is taken from the return value, and the wait below still runs before the
                // id is used.
                String mainFolderId = driveHelper.getOrCreateConsoleFolder();

                // wait for driveHelper to finish
                while (!DriveBackupHelper.idle && !instance.cancelled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                DriveBackupHelper.idle = false;
                driveHelper.syncConsoleFiles(mainFolderId, true);

                // wait for driveHelper to finish
                while (!DriveBackupHelper.idle && !instance.cancelled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                // upload preference files to the console folder
                transferredCount = 0;
                handedOn = false;
                File[] prefFiles = new File(context.getApplicationInfo().dataDir + "/shared_prefs").listFiles();
                for (File prefFile : prefFiles) {
                    if (instance.cancelled) break;
                    driveHelper.uploadBackupFileToFolder(prefFile.getAbsolutePath(), mainFolderId);
                    transferredCount++;
                }
                lastHandedOn();
            }
        }).start();
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            updateProgressNotification("export", 0);
        } else {
            Toast.makeText(context, context.getString(R.string.exportstarted), Toast.LENGTH_SHORT).show();
        }
    }

    // export console pictures
    public void exportConsolePictures() {
        // Uses the driveHelper already built; none is created here. The folder chain is: console
        // folder, then its backup-pictures folder, then one folder per camera subdirectory of
        // photoDirConsole.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // create console folder
                DriveBackupHelper.idle = false;
                String mainFolderId = driveHelper.getOrCreateConsoleFolder();

                // wait for driveHelper to finish
                while (!DriveBackupHelper.idle && !instance.cancelled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                Log.d("4444", "backup export console mainFolderId " + mainFolderId);

                // create console photo backup folder
                DriveBackupHelper.idle = false;
                // The true flag matches the export direction; importPictures passes false.
                String backupPhotoFolderId = driveHelper.getOrCreateConsoleBackupPicturesFolder(mainFolderId, true);

                // wait for driveHelper to finish
                while (!DriveBackupHelper.idle && !instance.cancelled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                transferredCount = 0;
                handedOn = false;
                // A value starting with "content" is read as a document tree URI; anything else as
                // a file path. If the listing returns null, the worker returns here and never
                // calls lastHandedOn.
                String photoDirConsole = PreferenceManager.getDefaultSharedPreferences(context).getString("photoDirConsole", "");
                if (photoDirConsole.startsWith("content")) {
                    DocumentFile[] camDirs = DocumentFile.fromTreeUri(context, Uri.parse(photoDirConsole)).listFiles();
                    if (camDirs == null) {
                        return;
                    }
                    // iterate through camera folders
                    for (DocumentFile camDir : camDirs) {
                        if (instance.cancelled) break;

                        // Only subdirectories become camera folders; loose files at the top level
                        // are skipped.
                        if (camDir.isDirectory()) {
                            // create camera folder in storage
                            DriveBackupHelper.idle = false;
                            // Waits after each camera folder so that camFolderId exists before its
                            // pictures are handed on.
                            String camFolderId = driveHelper.getOrCreateConsoleCameraFolder(backupPhotoFolderId, camDir.getName());

                            // wait for driveHelper to finish
                            while (!DriveBackupHelper.idle && !instance.cancelled) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }

                            // iterate through pictures
                            for (DocumentFile pic : camDir.listFiles()) {
                                // The inner loop does not check cancelled, so a cancel takes
                                // effect at the next camera folder.
                                transferredCount++;
                                driveHelper.uploadPictureFromUri(camFolderId, pic.getUri().toString());
                            }
                        }
                    }
                } else {
                    Log.d("4444", "backup console PhotoDir path " + photoDirConsole);

                    File[] camDirs = new File(photoDirConsole).listFiles();
                    if (camDirs == null) {
                        return;
                    }
                    // iterate through camera folders
                    for (File camDir : camDirs) {
                        if (instance.cancelled) break;
                        Log.d("4444", "backup console camDir " + camDir.getName());

                        if (camDir.isDirectory()) {
                            // create camera folder in storage
                            DriveBackupHelper.idle = false;
                            String camFolderId = driveHelper.getOrCreateConsoleCameraFolder(backupPhotoFolderId, camDir.getName());

                            // wait for driveHelper to finish
                            while (!DriveBackupHelper.idle && !instance.cancelled) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            Log.d("4444", "backup console camDir created " + camFolderId);

                            // iterate through pictures
                            for (File pic : camDir.listFiles()) {
                                transferredCount++;
                                driveHelper.uploadBackupPicture(camFolderId, pic.getAbsolutePath());
                            }
                        }
                    }
                }
                // Posted to the main looper so that the notification and toast run on the UI
                // thread once all files are handed on. For example, 25 pictures show R.string.left
                // formatted with 25.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                            instance.updateProgressNotification("exportpictures", transferredCount);
                        } else {
                            Toast.makeText(context, context.getString(R.string.exportpictures), Toast.LENGTH_SHORT).show();
                        }
                        // after its notice, so that the backup's end removes it
                        lastHandedOn();
                    }
                });
            }
        }).start();
    }

    // export pictures from the photo folder
    public void exportPictures() {
        // Uploads the loose files of the photo folder into the picture backup folder, using the
        // existing driveHelper. The counters are reset inside the worker before anything is handed
        // on.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                transferredCount = 0;
                handedOn = false;
                // get picture backup folder
                DriveBackupHelper.idle = false;
                String backupPhotoFolderId = driveHelper.getOrCreatePictureBackupFolder();

                while (!DriveBackupHelper.idle && !instance.cancelled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                String photoDir = PreferenceManager.getDefaultSharedPreferences(context).getString("photoDir", "");
                // The photoDir preference picks the source. A "content" value uses
                // MainActivity.photoDocumentFolder; any other value uses
                // MainActivity.photoDirectory. Subdirectories are skipped.
                if (photoDir.startsWith("content")) {
                    DocumentFile[] pics = MainActivity.photoDocumentFolder.listFiles();
                    if (pics == null) {
                        return;
                    }
                    // iterate through pictures
                    for (DocumentFile pic : pics) {
                        if (instance.cancelled) break;
                        if (!pic.isDirectory()) {
                            transferredCount++;
                            driveHelper.uploadPictureFromUri(backupPhotoFolderId, pic.getUri().toString());
                        }
                    }
                } else {
                    File[] pics = MainActivity.photoDirectory.listFiles();
                    if (pics == null) {
                        return;
                    }
                    // iterate through pictures
                    for (File pic : pics) {
                        if (instance.cancelled) break;
                        if (!pic.isDirectory()) {
                            transferredCount++;
                            driveHelper.uploadBackupPicture(backupPhotoFolderId, pic.getAbsolutePath());
                        }
                    }
                }
                // Called from the worker thread itself, unlike exportConsolePictures, which posts
                // to the main looper. The notification is updated before lastHandedOn.
                instance.updateProgressNotification("exportpictures", transferredCount);
                lastHandedOn();
            }
        }).start();
        // Shows the starting state with 0 right away, while the worker runs.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            updateProgressNotification("exportpictures", 0);
        } else {
            Toast.makeText(context, context.getString(R.string.exportpictures), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The credential asks only for the DRIVE_FILE scope, which covers files this app created or
     * opened. It is bound to the given account's Android account. appName becomes the application
     * name in requests.
     */
    public Drive createDriveService(Context context, GoogleSignInAccount account, String appName) {
        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName(appName)
                        .build();
        return googleDriveService;
    }

    // import data from Drive
    public void importData(GoogleSignInAccount account, boolean highPriority) {
        // DriveBackupHelper.idle is static, so while any helper work is marked busy the import
        // does nothing, without a notice.
        if (!DriveBackupHelper.idle) return;
        cancelled = false;
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            updateProgressNotification("import", 0);
        } else {
            Toast.makeText(context, context.getString(R.string.importingstarted), Toast.LENGTH_SHORT).show();
        }

        // Built on the calling thread, before the worker starts. No error listener is registered
        // on it.
        driveHelper = new DriveBackupHelper(createDriveService(this.context, account, "Phototrap"), context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (highPriority) {
                    DriveBackupHelper.idle = false;
                    driveHelper.getOrCreatePictureBackupFolder();

                    // wait for driveHelper to finish
                    while (!DriveBackupHelper.idle && !instance.cancelled) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                DriveBackupHelper.idle = false;
                // The worker returns once the sync starts. There is no wait and no lastHandedOn,
                // so the end of the import is left to the helper.
                driveHelper.syncPictureBackupFiles(false);
            }
        }).start();
    }

    // import backup from the console folder
    public void importBackup(GoogleSignInAccount account, boolean highPriority) {
        // Same busy guard as importData.
        if (!DriveBackupHelper.idle) return;
        cancelled = false;
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            updateProgressNotification("import", 0);
        } else {
            Toast.makeText(context, context.getString(R.string.importingstarted), Toast.LENGTH_SHORT).show();
        }

        driveHelper = new DriveBackupHelper(createDriveService(this.context, account, "Phototrap"), context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // create console folder
                DriveBackupHelper.idle = false;
                // Same console folder lookup as exportBackup, then a sync of the console files
                // with false, the opposite of the export's true.
                String mainFolderId = driveHelper.getOrCreateConsoleFolder();

                // wait for driveHelper to finish
                while (!DriveBackupHelper.idle && !instance.cancelled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                DriveBackupHelper.idle = false;
                driveHelper.syncConsoleFiles(mainFolderId, false);
            }
        }).start();
    }

    // import from the picture backup folder
    public void importSettings() {
        // Unlike importData and importBackup, there is no busy guard and no new helper, so
        // driveHelper must already exist.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DriveBackupHelper.idle = false;
                String backupPhotoFolderId = driveHelper.getOrCreatePictureBackupFolder();
                // wait for driveHelper to finish
                while (!DriveBackupHelper.idle && !instance.cancelled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                DriveBackupHelper.idle = false;
                // Uses the folder id returned by getOrCreatePictureBackupFolder once the wait
                // ends.
                driveHelper.syncPictureFiles(backupPhotoFolderId, false);
            }
        }).start();
    }

    // import backup pictures
    public void importPictures() {
        // Walks the same folder chain as exportConsolePictures, with false for the import
        // direction, then lets the helper sync the picture folders.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // create console folder
                DriveBackupHelper.idle = false;
                String mainFolderId = driveHelper.getOrCreateConsoleFolder();

                // wait for driveHelper to finish
                while (!DriveBackupHelper.idle && !instance.cancelled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                Log.d("4444", "backup import console mainFolderId " + mainFolderId);

                // create console photo backup folder
                DriveBackupHelper.idle = false;
                String backupPhotoFolderId = driveHelper.getOrCreateConsoleBackupPicturesFolder(mainFolderId, false);

                // wait for driveHelper to finish
                while (!DriveBackupHelper.idle && !instance.cancelled) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                Log.d("4444", "backup import console picturesFolderId " + backupPhotoFolderId);

                DriveBackupHelper.idle = false;
                // transferredCount is reset before the sync, but handedOn is left unchanged.
                transferredCount = 0;
                driveHelper.syncPictureFolders(backupPhotoFolderId, false);
            }
        }).start();
    }

    /**
     * Requests the email and the DRIVE_FILE scope, the same scope createDriveService uses for its
     * credential.
     */
    public void createSignInClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        driveSignInClient = GoogleSignIn.getClient(context, gso);
    }

    /**
     * Adds DRIVE_APPDATA to the scopes of createSignInClient and replaces the same
     * driveSignInClient field.
     */
    public void createSignInClientWithAppData() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE), new Scope(DriveScopes.DRIVE_APPDATA))
                .build();
        driveSignInClient = GoogleSignIn.getClient(context, gso);
    }

    public void createEmailSignInClient() {
        // Requests a server auth code for the given server client id. The true flag forces a code
        // that can be exchanged for a refresh token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)
                .requestScopes(new Scope("email"))
                .build();
        emailSignInClient = GoogleSignIn.getClient(context, gso);
    }

    @Override
    public void onError(Exception e) {
        errorListener.onError(e);
    }

    /**
     * A backup worker has handed on its last file (a cancelled one has not): it says so with a "backupFileUploaded" marked
     * handedOn, which counts no upload, so the backup also ends when its last upload came first.
     */
    void lastHandedOn() {
        // The flag is written before the broadcast so that the receiver already sees it when the
        // intent arrives.
        handedOn = !instance.cancelled;
        context.sendBroadcast(new Intent("backupFileUploaded").putExtra("handedOn", true));
    }

    /**
     * Calls deleteOldBackupFiles on the current helper.
     */
    void deleteOldBackupFiles() {
        // Works on whichever helper was built last; that helper must exist.
        driveHelper.deleteOldBackupFiles();
    }

    void deleteOldConsoleFiles() {
        // Same precondition as deleteOldBackupFiles: driveHelper must exist.
        driveHelper.deleteOldConsoleFiles();
    }

    void deleteOldBackupPictures() {
        // Same precondition: driveHelper must exist.
        driveHelper.deleteOldBackupPictures();
    }

    public Intent getEmailSignInIntent() {
        // createEmailSignInClient must have run first, or emailSignInClient is null here.
        return emailSignInClient.getSignInIntent();
    }

    public Intent getDriveSignInIntent() {
        // createSignInClient or createSignInClientWithAppData must have run first. The scopes are
        // those of whichever ran last.
        return driveSignInClient.getSignInIntent();
    }

    void setErrorListener(ErrorListener l) {
        // Only onError uses this listener.
        this.errorListener = l;
    }

    /**
     * Implemented by this class for DriveBackupHelper's errors. Its own listener receives them
     * through onError.
     */
    public interface ErrorListener {
        void onError(Exception e);
    }

}
