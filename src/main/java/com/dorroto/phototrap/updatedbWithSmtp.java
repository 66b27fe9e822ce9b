/*
 * Downloads image attachments from an IMAP inbox into a folder for the camera named by the
 * intent's "camname" extra, then closes the activity. onCreate starts MailFetchTask. Its
 * doInBackground connects, reusing IMAPListener's shared store and folder when they are set, and
 * builds the list of message numbers to fetch. For each number it calls fetchMessages, which
 * writes attachments through saveToMediaStore or saveToFile and starts cleanOldPhotos on its own
 * thread. Pending numbers live in messageIds and are stored under "messagesSmtp" by
 * saveMessageIds, so a later run that is not adding a camera picks them up again. onPostExecute or
 * onCancelled then reports the outcome, sets the result or restarts the listener service, and
 * finishes.
 */
package com.dorroto.phototrap;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStatVfs;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.sun.mail.imap.IMAPFolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;
import javax.mail.search.FlagTerm;

public class updatedbWithSmtp extends Activity {

    /**
     * Counts name clashes seen by saveToFile during one run, and its value becomes the prefix of
     * the renamed file; doInBackground resets it to zero.
     */
    int duplicateCounter;
    /**
     * IMAP message numbers still to download. It is filled from the stored set and the search
     * results, reversed before the download loop, and shrunk as each message completes;
     * saveMessageIds writes it back to preferences.
     */
    private ArrayList<Integer> messageIds;

    ArrayList<String> attachmentNames;
    Intent intent;
    String smtpUser = "";
    String smtpPassword = "";
    String senderFilter = "";
    String placeholder = "";
    private String imapServer, imapPort;
    private String errorMessage;

    /**
     * The task that is running now; onCancelled replaces it with a fresh instance when the user
     * retries.
     */
    MailFetchTask fetchTask;
    /**
     * Interrupted by the cancel dialog if it is set.
     */
    Thread workerThread;

    /**
     * Cleared in onPreExecute.
     */
    boolean resultFlag;
    /**
     * Set by the Yes button of the cancel dialog. onCancelled uses it to tell a user cancel, which
     * just ends the activity, from a failure, which shows a warning dialog.
     */
    boolean cancelRequested;
    /**
     * returnToCaller is set in onCancelled from whether a calling activity exists.
     */
    boolean firstRun, ready, returnToCaller;
    /**
     * Records produced by the most recent fetchMessages call; only its size is read, into
     * fetchedCount.
     */
    LinkedList<MailFetchTask.MailRecord> fetchedMails;

    /**
     * Either IMAPListener's shared store or one opened by the task; only the latter is closed by
     * this class.
     */
    Store mailStore;
    Session mailSession;
    /**
     * Inbox opened READ_WRITE so that messages can be flagged SEEN after download.
     */
    IMAPFolder inboxFolder;

    /**
     * Whether system auto-rotate was on at start; onDestroy gives full-sensor rotation back only
     * in that case, because onCreate fixes the orientation.
     */
    private boolean autoRotate;
    /**
     * Path or content URI of the attachment being written now. onCancelled deletes it after a
     * partial copy, and cleanOldPhotos measures free space on its volume.
     */
    private String savedUri;
    // True once the attachment at savedUri was copied to its end.
    private boolean savedWhole;
    /**
     * Messages fully processed in this run; onPostExecute returns RESULT_OK only when this is
     * above zero.
     */
    private int downloadCount;
    /**
     * Set when the intent action is "addcam". It makes the task scan every message, not just
     * unseen ones, and makes onDestroy chain to the MMS screen.
     */
    private boolean addCam = false;
    String camName;
    String photoDirPath, photoDirName;

    /**
     * Matches the fully qualified class name against each entry of ActivityManager's
     * running-service list and returns true on the first match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Posts a low-priority notification whose title depends on whether storage is "phone" or any
     * other value, which means SD. The channel is created only on Android 8.0 and later, where
     * channels exist; creating an existing channel again changes nothing.
     */
    private void showLowStorageNotification(String storage) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "lowMemChan";// The id of the channel.
        CharSequence CHANNEL_NAME = getString(R.string.lowmemnotifname);// The user-visible name of the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.voskl).setContentTitle(getString(storage.equals("phone") ?
                        R.string.lowstoragephone : R.string.lowstoragesd))
                .setContentText(getString(R.string.replacingoldest)).setAutoCancel(true);
        Notification notification = builder.build();
        // A fixed id of 32, so each new warning replaces the previous one instead of stacking.
        notificationManager.notify(32, notification);
    }


    /**
     * With refreshArray false, the current messageIds are added to the stored set, so earlier
     * entries are kept; an empty list writes nothing. With refreshArray true, the stored set is
     * replaced by exactly messageIds, and an empty list removes the key. Nothing is written when
     * messageIds is null.
     */
    private void saveMessageIds(boolean refreshArray) {
        SharedPreferences.Editor editor = getSharedPreferences(camName, MODE_PRIVATE).edit();
        if (messageIds != null) {
            if (!refreshArray) {
                Set<String> set = getSharedPreferences(camName, MODE_PRIVATE).getStringSet("messagesSmtp", null);
                if (messageIds.size() > 0) {
                    if (set != null) {
                        // the stored set must not be modified in place, or the change is not persisted
                        set = new HashSet<>(set);
                        for (int i = 0; i < messageIds.size(); i++) {
                            set.add(String.valueOf(messageIds.get(i)));
                        }
                        editor.putStringSet("messagesSmtp", set).apply();
                    } else {
                        Set<String> tmpSet = new HashSet<>();
                        for (int i = 0; i < messageIds.size(); i++) {
                            tmpSet.add(String.valueOf(messageIds.get(i)));
                        }
                        editor.putStringSet("messagesSmtp", tmpSet).apply();
                    }
                }
            } else {
                if (messageIds.size() == 0) {
                    // Putting null for a key in SharedPreferences removes it, so a later run reads
                    // a null set and starts from the search results alone.
                    editor.putStringSet("messagesSmtp", null).apply();
                } else {
                    Set<String> tmpSet = new HashSet<>();
                    for (int i = 0; i < messageIds.size(); i++) {
                        tmpSet.add(String.valueOf(messageIds.get(i)));
                    }
                    editor.putStringSet("messagesSmtp", tmpSet).apply();
                }
            }
        }
    }



    /**
     * Checks free space on the photo volume and raises a notification when it is low. When a keep
     * limit is set or space is low, it deletes at most one item per call: the least recently
     * modified file in the camera's folder. It is called once for each saved attachment, so with
     * repeated saves the folder shrinks toward the limit one file at a time.
     */
    void cleanOldPhotos(String deviceName) {
        boolean lessThanHundredMB = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String photoDirPath = prefs.getString("photoDirConsole", "");
        String storage = prefs.getString("storageConsole", "internal");
        // A value starting with "content" is a storage-access tree URI. Its free space is read
        // through a descriptor opened on savedUri, the file most recently saved, because a tree
        // URI has no path for StatFs.
        if (photoDirPath.startsWith("content")) {
            try {
                ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(Uri.parse(savedUri), "r");
                StructStatVfs stats = Os.fstatvfs(fd.getFileDescriptor());
                fd.close();
                if (storage.equals("private") || storage.equals("internal")) {
                    // Free blocks times block size gives bytes, and dividing twice by 1000 gives
                    // decimal megabytes. For example, 20,000 blocks of 4096 bytes are 81,920,000
                    // bytes, which is 81 MB; that is under 100, so the phone warning is shown.
                    lessThanHundredMB = ((stats.f_bavail * stats.f_bsize) / 1000 / 1000) < 100;
                    if (lessThanHundredMB) {
                        showLowStorageNotification("phone");
                    }
                } else if (storage.equals("sd")) {
                    // On "sd" storage this branch uses a 50 MB threshold, while the plain-path
                    // branch below uses 100 MB for both storage kinds.
                    lessThanHundredMB = ((stats.f_bavail * stats.f_bsize) / 1000 / 1000) < 50;
                    if (lessThanHundredMB) {
                        showLowStorageNotification("sd");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            StatFs stat;
            try {
                stat = new StatFs(photoDirPath);
                if (storage.equals("private") || storage.equals("internal")) {
                    lessThanHundredMB = ((float) stat.getAvailableBytes() / 1000 / 1000) < 100;
                    if (lessThanHundredMB) {
                        showLowStorageNotification("phone");
                    }
                } else if (storage.equals("sd")) {
                    lessThanHundredMB = ((float) stat.getAvailableBytes() / 1000 / 1000) < 100;
                    if (lessThanHundredMB) {
                        showLowStorageNotification("sd");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A value of 0 means no file-count limit; pruning then happens only when space is low.
        int maxFiles = getSharedPreferences(deviceName, MODE_PRIVATE).getInt("keepFilesNumber", 0);
        if (maxFiles > 0 || lessThanHundredMB) {
            if (photoDirPath.startsWith("content")) {
                DocumentFile[] dFiles = DocumentFile.fromTreeUri(this,
                        Uri.parse(prefs.getString("photoDirConsole", ""))).findFile(deviceName).listFiles();

                if (dFiles != null) {
                    ArrayList<DocumentFile> filesList = new ArrayList<>(Arrays.asList(dFiles));
                    // Low space forces one deletion even when the folder holds fewer files than
                    // maxFiles.
                    if (lessThanHundredMB || filesList.size() > maxFiles) {
                        long min = filesList.get(0).lastModified();
                        int index = 0;
                        for (int j = 0; j < filesList.size(); j++) {
                            if (filesList.get(j).lastModified() < min) {
                                min = filesList.get(j).lastModified();
                                index = j;
                            }
                        }
                        // Directories are never deleted, but they are still dropped from the
                        // working list, like a file that was deleted.
                        if (filesList.get(index).isDirectory() || filesList.get(index).delete()) {
                            filesList.remove(index);
                        }
                        filesList.trimToSize();
                    }
                }

            } else {
                // The plain-path branch builds the camera folder as photo directory plus "/" plus
                // device name, and creates it if it is missing before listing it.
                File dFiles = new File(prefs.getString("photoDirConsole", "") + "/" + deviceName);
                dFiles.mkdirs();
                File[] files = dFiles.listFiles();
                if (files != null) {
                    ArrayList<File> filesList = new ArrayList<>(Arrays.asList(files));
                    if (lessThanHundredMB || filesList.size() > maxFiles) {
                        long min = filesList.get(0).lastModified();
                        int index = 0;
                        for (int j = 0; j < filesList.size(); j++) {
                            if (filesList.get(j).lastModified() < min) {
                                min = filesList.get(j).lastModified();
                                index = j;
                            }
                        }
                        if (filesList.get(index).isDirectory() || filesList.get(index).delete()) {
                            filesList.remove(index);
                        }
                        filesList.trimToSize();
                    }
                }
            }
        }

    }


    @Override
    public void onBackPressed() {
        // While the task is still pending or running, Back asks for confirmation instead of
        // leaving with a connection open.
        if (fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
            finish();
        } else {
            showCancelDialog();
        }
    }

    /**
     * The window dim is configured before super.onCreate and setContentView so that it applies
     * from the first frame.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = .25f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(params);
        super.onCreate(savedInstanceState);


        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            autoRotate = true;
        } else {
            autoRotate = false;
        }
        // Fixes the orientation to the current one, except on Android 8.0, so that a rotation
        // mid-download does not recreate the activity and its task.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }


        intent = getIntent();
        setContentView(R.layout.updatesmsandsmtp);
        camName = intent.getStringExtra("camname");
        // The IMAP login comes from the shared "receivingEmail" preferences, while camName selects
        // that camera's own preference file.
        smtpUser = getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("smtpToMail", "");
        smtpPassword = getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("smtpToPassword", "");
        firstRun = false;
        ready = true;
        messageIds = new ArrayList<>();

        fetchTask = new MailFetchTask();
        // The task has only just been created here, so this check always passes and the task
        // starts on the thread pool rather than the serial executor.
        if (fetchTask.getStatus() != AsyncTask.Status.RUNNING) {
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camName);
        }
    }

    /**
     * Merges any ids that are still pending into the stored set, without replacing it, and then
     * either opens the MMS update for a newly added camera that has "mms" set, or gives back
     * auto-rotation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveMessageIds(false);

        if (addCam && getSharedPreferences(camName, MODE_PRIVATE).getBoolean("mms", false)) {
            Intent mmsIntent = new Intent(updatedbWithSmtp.this, updatedbWithMMS.class);
            mmsIntent.putExtra("camname", camName).putExtra("newcam", true);
            startActivity(mmsIntent);
        } else {
            if (autoRotate) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    /**
     * Confirms cancelling a running download. Yes marks the cancel as user-requested, cancels the
     * task with interruption, and clears the camera's stored pending set. It then force-closes the
     * folder and store on a new thread, because these calls do network I/O. No only resets the
     * flag, and the download continues.
     */
    protected void showCancelDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.Theme_AppCompat_Light_Dialog);
        builder.setMessage(R.string.smtpwarning);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TextView txt = findViewById(R.id.txtaddcam);
                txt.setText(R.string.interruptingwait);
                if (fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
                    finish();
                }
                cancelRequested = true;
                fetchTask.cancel(true);
                if (workerThread != null) {
                    if (!workerThread.isInterrupted()) {
                        workerThread.interrupt();
                    }
                }
                workerThread = null;
                getSharedPreferences(camName, MODE_PRIVATE).edit().
                        putStringSet("messagesSmtp", null).apply();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            inboxFolder.forceClose();
                            mailStore.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancelRequested = false;
            }
        });
        builder.show();
    }

    /**
     * Runs the whole download off the main thread. It publishes the running attachment count as
     * progress and ends in onPostExecute, or in onCancelled if any step called cancel.
     */
    public class MailFetchTask extends AsyncTask<String, Integer, Void> {

        Boolean resultFlag;
        /**
         * Failure kinds read by onCancelled to choose the message and whether a retry is offered.
         * An authentication failure leads to the login screen instead of a dialog.
         */
        boolean connectFailed, noConnection, authFailed;
        int fetchedCount;
        /**
         * Counts attachments saved across every message in this run, not per message, and is
         * compared with the keep limit in doInBackground.
         */
        int attachmentCount = 0;
        SharedPreferences prefs;
        String folderName="";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cancelRequested = false;
            resultFlag = false;
            noConnection = false;
            authFailed = false;
            connectFailed = false;
            updatedbWithSmtp.this.resultFlag = false;
            prefs = PreferenceManager.getDefaultSharedPreferences(updatedbWithSmtp.this);
            // The "action" extra is checked for null first so that intents without it do not
            // throw.
            if (getIntent().getStringExtra("action") != null && getIntent().getStringExtra("action").equals("addcam")) {
                addCam = true;
            }
            if (addCam) {
                ((TextView) findViewById(R.id.txtaddcam)).setText(getString(R.string.searchingall));
            } else {
                ((TextView) findViewById(R.id.txtaddcam)).setText(getString(R.string.downloadnewsmtp));
            }
        }

        @Override
        protected Void doInBackground(String... args) {
            System.out.println("7777 SMTP doInBackground");
            // Every failure path below calls cancel and returns null, which routes the outcome to
            // onCancelled instead of onPostExecute.
            if (!fetchTask.isCancelled()) {
                duplicateCounter = 0;
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // The single & evaluates both sides; the task fails with noConnection only when
                // neither mobile nor Wi-Fi is in the CONNECTED state.
                if (((connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ||
                        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()
                                != NetworkInfo.State.CONNECTED) &
                        (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ||
                                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()
                                        != NetworkInfo.State.CONNECTED))) {
                    noConnection = true;
                    fetchTask.cancel(true);
                    return null;
                }

                fetchedMails = new LinkedList<>();
                attachmentNames = new ArrayList<>();
                senderFilter = getSharedPreferences(camName, MODE_PRIVATE).getString("sendingemail", "");
                imapServer = getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("imapServer", "");
                imapPort = getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("imapPort", "993");

                ///////////////////////////////// IMAP CONNECT /////////////////////////////////
                if (IMAPListener.sharedStore != null) mailStore = IMAPListener.sharedStore;
                else {
                    // A stored OAuth token selects token login. Without one, the code falls back
                    // to a password login over "imaps".
                    String accessToken = getSharedPreferences("receivingEmail", MODE_PRIVATE).getString
                            ("gmailtoken", "");
                    if (!accessToken.equals("")) {
                        if (imapServer == null || imapServer.equals("")) {
                            imapServer = "imap." + smtpUser.substring(smtpUser.indexOf("@") + 1);
                        }
                        try {
                            mailStore = IMAPListener.connectWithToken(imapServer,
                                    Integer.parseInt(imapPort), smtpUser, accessToken, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = e.getMessage();
                            authFailed = true;
                            fetchTask.cancel(true);
                            return null;
                        }
                    } else {
                        Properties props = new Properties();
                        props.setProperty("mail.store.protocol", "imaps");
                        // Partial fetch is turned off so that each attachment stream is read from
                        // the server in one piece.
                        props.setProperty("mail.imaps.partialfetch", "false");
                        mailSession = Session.getInstance(props, null);
                        mailStore = null;
                        try {
                            // If no provider is found, mailStore stays null, so the connect call
                            // below throws and the task ends as an authentication failure with
                            // connectFailed also set.
                            mailStore = mailSession.getStore("imaps");
                        } catch (NoSuchProviderException e) {
                            e.printStackTrace();
                            connectFailed = true;
                            fetchTask.cancel(true);
                        }
                        try {
                            mailStore.connect(imapServer, Integer.parseInt(imapPort), smtpUser, smtpPassword);
                        } catch (Exception e) {
                            e.printStackTrace();
                            authFailed = true;
                            fetchTask.cancel(true);
                            return null;
                        }
                    }
                }

                ////////////////////////////////IMAP GET INBOX FOLDER////////////////////////////////
                if (IMAPListener.sharedFolder != null) {
                    inboxFolder = IMAPListener.sharedFolder;
                } else {
                    try {
                        // Opening the folder READ_WRITE is needed for the SEEN flag set after each
                        // download. Any failure here cancels without setting a failure flag, so
                        // onCancelled shows the generic retry message.
                        inboxFolder = (IMAPFolder) mailStore.getFolder("Inbox");
                        inboxFolder.open(Folder.READ_WRITE);
                    } catch (Exception e) {
                        fetchTask.cancel(true);
                        return null;
                    }
                }

                if (inboxFolder.isOpen()) {
                    try {
                        Message[] unseenMessages;
                        // When adding a camera, every message is scanned. Otherwise the ids left
                        // over from an interrupted run are loaded first, and only unseen messages
                        // are searched.
                        if (addCam) {
                            unseenMessages = inboxFolder.getMessages();
                        } else {
                            Set<String> set = getSharedPreferences(camName, MODE_PRIVATE).
                                    getStringSet("messagesSmtp", null);
                            if (set != null) {
                                if (set.toArray().length > 0) {
                                    for (int i = 0; i < set.toArray().length; i++) {
                                        // Stored ids are strings because SharedPreferences holds
                                        // only string sets; they are parsed back to message
                                        // numbers, and duplicates are skipped.
                                        Integer storedId = Integer.valueOf((set.toArray()[i].toString()));
                                        if (!messageIds.contains(storedId)) {
                                            messageIds.add(storedId);
                                        }

                                    }
                                }
                            }
                            unseenMessages = inboxFolder.search(new FlagTerm
                                    (new Flags(Flags.Flag.SEEN), false));
                        }

                        // Prefetches envelope, flags and content info for all matches in one
                        // request, instead of one server round trip per message in the loop below.
                        FetchProfile fetchProfile = new FetchProfile();
                        fetchProfile.add(FetchProfile.Item.ENVELOPE);
                        fetchProfile.add(FetchProfile.Item.FLAGS);
                        fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
                        fetchProfile.add("X-mailer");
                        inboxFolder.fetch(unseenMessages, fetchProfile);
                        for (int i = 0; i < unseenMessages.length; i++) {
                            String sender = unseenMessages[i].getFrom()[0].toString();
                            try {
                                sender = sender.substring(sender.indexOf("<") + 1, sender.indexOf(">"));
                            } catch (Exception ignored) {
                            }
                            // An empty sender filter accepts every sender. Only search results are
                            // filtered; ids loaded from the stored set are added without this
                            // check.
                            boolean otherSender = !senderFilter.equals("") && !senderFilter.equals(sender);

                            // The single & evaluates both operands; a message number is added only
                            // once, and only for an accepted sender.
                            if (!messageIds.contains(unseenMessages[i].getMessageNumber()) & !otherSender) {
                                messageIds.add(unseenMessages[i].getMessageNumber());
                            }
                        }

                        // Replaces the "searching" text with a count of zero before any download
                        // starts.
                        publishProgress(0);

                        int keepFilesNumber = getSharedPreferences(camName, MODE_PRIVATE).getInt("keepFilesNumber", 0);
                        downloadCount = 0;
                        // Reversal puts the ids added last, the latest search results, at the
                        // front, so they are downloaded first and are the ones kept when the keep
                        // limit stops the loop early.
                        Collections.reverse(messageIds);
                        Iterator<Integer> idIterator = messageIds.iterator();
                        while (idIterator.hasNext()) {
                            if (fetchTask.isCancelled()) {
                                return null;
                            }
                            Integer idOfMessage = idIterator.next();
                            // One message is fetched at a time, so an id is marked done and
                            // persisted right after its own attachments are saved.
                            Message[] singleMessage = new Message[]{inboxFolder.getMessage(idOfMessage)};
                            attachmentNames = new ArrayList<>();
                            try {
                                fetchedMails = fetchMessages(singleMessage, attachmentNames);
                                // The message is marked seen only after fetchMessages returns
                                // without throwing, so a message that failed is still found by the
                                // next unseen search.
                                inboxFolder.setFlags(singleMessage, new Flags(Flags.Flag.SEEN), true);
                                downloadCount++;
                            } catch (Exception e) {
                                e.printStackTrace();
                                fetchTask.cancel(true);
                            }

                            fetchedCount = fetchedMails.size();
                            if (!fetchTask.isCancelled()) {
                                // Removal goes through the iterator, which avoids a
                                // concurrent-modification error. Writing the remaining list with
                                // refreshArray true means an interrupted run leaves exactly the
                                // unprocessed ids stored.
                                idIterator.remove();
                                saveMessageIds(true);
                            }
                            // Once the run has saved as many attachments as the keep limit, the
                            // rest are dropped from both the list and storage. For example, with a
                            // limit of 5 and eight one-attachment messages, the loop stops after
                            // the fifth.
                            if (keepFilesNumber != 0 && attachmentCount >= keepFilesNumber) {
                                getSharedPreferences(camName, MODE_PRIVATE).edit()
                                        .putStringSet("messagesSmtp", null).apply();
                                messageIds.clear();
                                break;
                            }
                        }

                        // Shared objects belong to IMAPListener and stay open for it; only a
                        // folder and store opened by this task are closed.
                        if (IMAPListener.sharedFolder == null) {
                            inboxFolder.close(false);
                        }
                        if (IMAPListener.sharedStore == null) {
                            mailStore.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        fetchTask.cancel(true);
                    }
                } else {
                    connectFailed = true;
                    fetchTask.cancel(false);
                }
            }
            return null;
        }

        /**
         * Walks the array from last to first, skipping messages that are not multipart. For each
         * one it saves every part whose disposition is attachment, then records the saved paths or
         * URIs in a MailRecord. It returns early with what it has so far when the task is
         * cancelled.
         */
        private LinkedList<MailRecord> fetchMessages(Message[] messages, ArrayList<String> attachmentNames) throws IOException, MessagingException {
            LinkedList<MailRecord> mailList = new LinkedList<>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            for (int messIndx = messages.length - 1; messIndx >= 0; messIndx--) {
                if (fetchTask.isCancelled()) {
                    return mailList;
                }
                // The caller passes in one list for every message; it is cleared per message, and
                // setAttachments copies it, so each record keeps only its own names.
                attachmentNames.clear();
                if (messages[messIndx].isMimeType("multipart/*")) {
                    Multipart mp = (Multipart) messages[messIndx].getContent();
                    // The sent date is stored as whole seconds since the epoch, as a string.
                    MailRecord record = new MailRecord(messages[messIndx].getMessageNumber(), messages[messIndx].getSubject(),
                            messages[messIndx].getFrom()[0].toString(), null, String.valueOf(messages[messIndx].getSentDate().getTime() / 1000), null,
                            false, null);
                    for (int part = 0; part < mp.getCount(); part++) {
                        Part mbp = mp.getBodyPart(part);
                        if ((mbp.getFileName() != null && mbp.getFileName() != "")
                                || !mbp.isMimeType("text/plain")) {
                            // attachments and message bodies in several parts
                            if (mbp.getFileName() != null || mbp.getFileName() != "") {
                                if (mbp.getDisposition() != null &&
                                        Part.ATTACHMENT.equalsIgnoreCase(mbp.getDisposition())) {
                                    if (prefs.getString("photoDirConsole", "").startsWith("content")) {
                                        // MIME-encoded header file names are decoded before use.
                                        // The storage mode decides between a tree-URI document and
                                        // a plain file.
                                        attachmentNames.add(saveToMediaStore(MimeUtility.decodeText(mbp.getFileName()), mbp.getInputStream()));
                                    } else {
                                        attachmentNames.add(saveToFile(MimeUtility.decodeText(mbp.getFileName()), mbp.getInputStream()));
                                    }
                                    publishProgress(++attachmentCount);
                                    // Pruning runs on its own thread for each saved attachment, so
                                    // a slow folder listing does not hold up the download.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            { cleanOldPhotos(camName);}
                                        }
                                    }).start();

                                }
                            }
                        }
                    }
                    record.setAttachments(attachmentNames);
                    mailList.add(record);
                }
            }

            return mailList;
        }

        /**
         * Finds or creates the camera's subfolder under the chosen tree URI, creates the document
         * there, and copies the attachment byte by byte. Cancellation is checked before each byte.
         * The URI is returned even when the copy fails, so the caller's list can hold an
         * incomplete entry.
         */
        String saveToMediaStore(String filename, InputStream input) {
            DocumentFile dFiles = DocumentFile.fromTreeUri(updatedbWithSmtp.this, Uri.parse(prefs.getString("photoDirConsole", "")));

            DocumentFile deviceDir = dFiles.findFile(camName);
            if (deviceDir == null) {
                dFiles = DocumentFile.fromTreeUri(updatedbWithSmtp.this, Uri.parse(prefs.getString("photoDirConsole", "")));
                deviceDir = dFiles.createDirectory(camName);
            }
            DocumentFile mediaFile = deviceDir.createFile("*/*", filename);
            savedUri = mediaFile.getUri().toString();
            savedWhole = false;
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(mediaFile.getUri());
                BufferedOutputStream out = new BufferedOutputStream(outputStream);
                BufferedInputStream in = new BufferedInputStream(input);
                while (!fetchTask.isCancelled()) {
                    int b = in.read();
                    if (b == -1) {
                        break;
                    }
                    out.write(b);
                }
                out.flush();
                out.close();
                in.close();
                outputStream.close();
                // Complete only if the loop ended at end of stream rather than because of a
                // cancel; onCancelled relies on this to decide whether to delete the file.
                savedWhole = !fetchTask.isCancelled();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    input.close();
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ignored) {
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(updatedbWithSmtp.this, "File saving failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return savedUri;
        }

        /**
         * Writes the attachment into the camera's subfolder under a plain directory path, renaming
         * it to avoid clashes, and copies it byte by byte while the task is not cancelled. The
         * built path is returned whether or not the write succeeds.
         */
        public String saveToFile(String filename, InputStream input) {
            String workPath = prefs.getString("photoDirConsole", "") + "/" + camName;
            File file = new File(workPath);
            file.mkdirs();
            File[] listOfFiles = file.listFiles();
            if (listOfFiles != null) {
                for (int i = 0; i < listOfFiles.length; i++) {
                    if (listOfFiles[i].getName().equals(filename)) {
                        duplicateCounter++;
                        // Each match adds a new prefix and starts the check again, so the name
                        // ends up unlike every listed file. If "IMG.jpg" and "1IMG.jpg" are
                        // listed, the name becomes "1IMG.jpg" and then "21IMG.jpg".
                        // duplicateCounter is reset only at the start of doInBackground.
                        filename = duplicateCounter + filename;
                        i = -1;
                    }
                }
            }
            savedUri = (file + "/" + filename);
            savedWhole = false;
            FileOutputStream fos = null;
            try {
                File dest = new File(file, filename);
                // Canonical paths resolve "..", so a name such as "../x.jpg" that would land
                // outside the camera folder fails here and goes to the failure toast.
                if (!dest.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + filename);
                }
                fos = new FileOutputStream(dest);
                BufferedOutputStream out = new BufferedOutputStream(fos);
                BufferedInputStream in = new BufferedInputStream(input);
                while (!fetchTask.isCancelled()) {
                    int b = in.read();
                    if (b == -1) {
                        break;
                    }
                    out.write(b);
                }
                out.flush();
                out.close();
                in.close();
                savedWhole = !fetchTask.isCancelled();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    input.close();
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ignored) {
                }
                //show error message saving failed
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(updatedbWithSmtp.this, "File saving failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return (file + "/" + filename);

        }

        /**
         * Runs on the main thread. The value is the attachment count so far; a lookup or
         * formatting error is only logged.
         */
        @Override
        protected void onProgressUpdate(Integer... counter) {
            super.onProgressUpdate(counter);
            try {
                ((TextView)findViewById(R.id.txtaddcam)).
                        setText(getString(R.string.downloadSMTP2, counter[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs only when the task was not cancelled. From the edit flow it restarts the IMAP
         * listener, using a foreground start on Android 8.0 and later, where background starts are
         * restricted. Otherwise the result tells the caller whether any message was downloaded.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (getIntent().getStringExtra("edit") != null) {
                Intent listenerIntent = new Intent(updatedbWithSmtp.this, IMAPListener.class).
                        putExtra("action", isServiceRunning(IMAPListener.class) ? "restart" : "startidle");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(updatedbWithSmtp.this, listenerIntent);
                } else {
                    startService(listenerIntent);
                }
            } else {
                if (downloadCount > 0) {
                    setResult(RESULT_OK, getIntent());
                } else {
                    setResult(RESULT_CANCELED, getIntent());
                }
            }
            Toast.makeText(updatedbWithSmtp.this, attachmentCount + " " + getString(R.string.foundsmtp), Toast.LENGTH_SHORT).show();
            finish();
        }


        // Closes the folder and store unless the IMAP listener shares them. Closing means network
        // I/O, which Android does not allow on the main thread.
        private void closeInBackground(final IMAPFolder folder, final Store store) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (IMAPListener.sharedFolder == null) {
                            folder.close(false);
                        }
                        if (IMAPListener.sharedStore == null) {
                            store.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled();
            if (getCallingActivity() == null) {
                returnToCaller = false;
            } else {
                returnToCaller = true;
            }
            // A user cancel made while adding a camera also clears the pending ids, so nothing
            // from that scan is resumed later.
            if (cancelRequested) {
                if (addCam) {
                    messageIds.clear();
                    saveMessageIds(true);
                }
                closeInBackground(inboxFolder, mailStore);
                if (getIntent().getStringExtra("edit") != null) {
                    Intent listenerIntent = new Intent(updatedbWithSmtp.this, IMAPListener.class).
                            putExtra("action", isServiceRunning(IMAPListener.class) ? "restart" : "startidle");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(updatedbWithSmtp.this, listenerIntent);
                    } else {
                        startService(listenerIntent);
                    }
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            } else {
                // A failure shows a warning. Ok retries a generic failure, and finishes on a
                // missing network or failed connection.
                AlertDialog.Builder builder = new AlertDialog.Builder(updatedbWithSmtp.this,
                        R.style.Theme_AppCompat_Light_Dialog);
                builder.setTitle(R.string.warningtitle);
                if (!authFailed) {
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The failed task's folder and store are handed on here, before a
                            // retry sets new ones.
                            closeInBackground(inboxFolder, mailStore);
                            // Both operands are evaluated; a retry happens only when neither a
                            // missing network nor a failed connection caused the cancel.
                            if (!noConnection & !connectFailed) {
                                fetchTask = null;
                                fetchTask = new MailFetchTask();
                                fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoDirName, photoDirPath);
                            } else {
                                finish();
                            }
                        }
                    });
                }
                if (!authFailed) {
                    // Only backing out of the dialog ends here: Ok dismisses it as well, and may
                    // have started a retry.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            closeInBackground(inboxFolder, mailStore);
                            finish();
                        }
                    });
                    if (noConnection) {
                        builder.setMessage(R.string.noconnection);
                    } else if (connectFailed) {
                        builder.setMessage(R.string.cantconnect);
                    } else {
                        // A generic failure deletes the last saved attachment only if its copy
                        // stopped midway. A complete one is kept, as its message may already be
                        // marked seen.
                        builder.setMessage(R.string.emailAgain);
                        if (!savedWhole) {
                            try {
                                if (prefs.getString("photoDirConsole", "").startsWith("content")) {
                                    DocumentFile.fromSingleUri(updatedbWithSmtp.this, Uri.parse(savedUri)) .delete();
                                } else {
                                    // The stored path is split at its last "/" into folder and
                                    // name to rebuild the File for deletion.
                                    File tempFile = new File(savedUri.substring(0, savedUri.lastIndexOf("/")) + File.separator,
                                            savedUri.substring(savedUri.lastIndexOf("/") + 1));
                                    tempFile.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        // Showing a dialog can throw if the activity is already finishing, so the
                        // error is only logged.
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Authentication failure skips the dialog and opens the login screen for the
                    // receiving mailbox; this activity is not finished here.
                    Intent loginIntent = new Intent(updatedbWithSmtp.this, EmailLogin.class).
                            putExtra("action", "recemailauth");
                    startActivity(loginIntent);
                }
            }
        }

        /**
         * Message metadata plus the locations of its saved attachments. Only the constructor and
         * setAttachments are defined, so the fields are set once and not read within this class.
         */
        public class MailRecord implements Serializable {

            private int messageNumber;
            private String subject;
            private String sender;
            private String body;
            private String sentDate;
            private String label;
            private boolean flagged;
            private ArrayList<String> attachments;     // paths or URIs of saved attachments


            public MailRecord(int messageNumber, String subject, String sender, String body,
                              String sentDate, String label, boolean flagged, ArrayList<String> attachments) {
                this.subject = subject;
                this.sender = sender;
                this.body = body;
                this.sentDate = sentDate;
                this.label = label;
                this.flagged = flagged;
                this.messageNumber = messageNumber;
                this.attachments = attachments;
            }


            /**
             * Copies the list so that the clear() in fetchMessages for the next message does not
             * empty this record's attachments.
             */
            public void setAttachments(ArrayList<String> attachmentNames) {
                this.attachments = new ArrayList<>(attachmentNames);
            }
        }
    }
}
