package com.dorroto.phototrap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.sun.mail.imap.IMAPFolder;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.internet.InternetAddress;

/**
 * Watches the inbox of the receiving account (preferences "receivingEmail") with IMAP IDLE. The
 * "action" extra picks the job: "startidle" connects (once), "restart" connects anew, "stopidle"
 * disconnects and stops the service. While connected, the open store and inbox are shared with
 * updatedbWithSmtp through sharedStore and sharedFolder. A new mail from the "sendingemail" of a
 * camera with e-mail on ("smtp") gives a push notice when its "push" is enabled, else a plain
 * notice when its "notif" is.
 */
public class IMAPListener extends Service {

    public static volatile Store sharedStore;
    public static volatile IMAPFolder sharedFolder;

    // Wait before a dropped connection is opened again.
    private static final long RETRY_DELAY = 60000;
    private static final int FOREGROUND_ID = 33;
    private IdleThread idleThread;

    /**
     * Opens an IMAPS store that signs in with an OAuth access token (XOAUTH2) instead of a
     * password. The flag turns on the JavaMail protocol trace.
     */
    public static Store connectWithToken(String server, int port, String user, String token,
                                         boolean debug) throws MessagingException {
        Properties props = new Properties();
        props.setProperty("mail.store.protocol", "imaps");
        props.setProperty("mail.imaps.partialfetch", "false");
        props.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
        Session session = Session.getInstance(props, null);
        session.setDebug(debug);
        Store store = session.getStore("imaps");
        store.connect(server, port, user, token);
        return store;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service the system restarts gets no intent, and watches again.
        String action = intent == null ? "startidle" : intent.getStringExtra("action");
        if ("stopidle".equals(action)) {
            stopIdle();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // updatedbWithSmtp starts "startidle" and "restart" with startForegroundService from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(FOREGROUND_ID, foregroundNotification());
        }
        if ("restart".equals(action) || idleThread == null) {
            stopIdle();
            idleThread = new IdleThread();
            idleThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopIdle();
        super.onDestroy();
    }

    private void stopIdle() {
        if (idleThread != null) {
            idleThread.halt();
            idleThread = null;
        }
    }

    private NotificationManager notificationManager(String channelId, int nameId, boolean sound) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channelId) == null) {
            NotificationChannel chan = new NotificationChannel(channelId, getString(nameId),
                    sound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
            if (sound) {
                chan.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/beep"),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            nm.createNotificationChannel(chan);
        }
        return nm;
    }

    private Notification foregroundNotification() {
        notificationManager("imapidle", R.string.imapidlechannel, false);
        return new NotificationCompat.Builder(this, "imapidle")
                .setSmallIcon(R.drawable.notifyicon2)
                .setContentTitle(getString(R.string.imapwatching))
                .setContentText(getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("smtpToMail", ""))
                .setOngoing(true)
                .build();
    }

    /**
     * Runs on JavaMail's event thread for each batch of new inbox messages. The messages stay
     * unseen, so updatedbWithSmtp still finds them.
     */
    void tellConsole(Message[] messages) {
        String camNames = PreferenceManager.getDefaultSharedPreferences(this).getString("camNames", null);
        if (camNames == null) return;
        for (Message message : messages) {
            String sender;
            String subject;
            try {
                sender = ((InternetAddress) message.getFrom()[0]).getAddress();
                subject = message.getSubject();
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            for (String cam : camNames.split(";")) {
                SharedPreferences camPrefs = getSharedPreferences(cam, MODE_PRIVATE);
                if (!camPrefs.getString("smtp", "disabled").equals("enabled")
                        || !camPrefs.getString("sendingemail", "").equals(sender)) continue;
                boolean push = camPrefs.getString("push", "enabled").equals("enabled");
                if (push || camPrefs.getString("notif", "disabled").equals("enabled")) {
                    showNotice(cam, subject, push);
                }
            }
        }
    }

    private void showNotice(String cam, String subject, boolean push) {
        String channelId = push ? "pushnotifchannel" : "Messages";
        NotificationManager nm = notificationManager(channelId,
                push ? R.string.pushnotifchannel : R.string.imapchannel, push);
        Intent target = new Intent(this, push ? PushOnClickActivity.class : Console.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, cam.hashCode(), target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notifyicon2)
                .setContentTitle(cam)
                .setContentText(getString(R.string.imapnewmail, subject == null ? "" : subject))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        // One notice per camera: a newer mail replaces the last one.
        nm.notify(cam.hashCode(), notification);
    }

    private class IdleThread extends Thread {
        volatile boolean running = true;
        private Store store;
        private IMAPFolder folder;

        @Override
        public void run() {
            SharedPreferences account = getSharedPreferences("receivingEmail", MODE_PRIVATE);
            String user = account.getString("smtpToMail", "");
            String server = account.getString("imapServer", "");
            String port = account.getString("imapPort", "993");
            String token = account.getString("gmailtoken", "");
            if (server.equals("")) server = "imap." + user.substring(user.indexOf("@") + 1);
            while (running) {
                try {
                    Store connected;
                    if (!token.equals("")) {
                        connected = connectWithToken(server, Integer.parseInt(port), user, token, false);
                    } else {
                        Properties props = new Properties();
                        props.setProperty("mail.store.protocol", "imaps");
                        props.setProperty("mail.imaps.partialfetch", "false");
                        connected = Session.getInstance(props, null).getStore("imaps");
                        connected.connect(server, Integer.parseInt(port), user,
                                account.getString("smtpToPassword", ""));
                    }
                    IMAPFolder inbox = (IMAPFolder) connected.getFolder("Inbox");
                    synchronized (this) {
                        store = connected;
                        if (!running) break;
                        inbox.open(Folder.READ_WRITE);
                        folder = inbox;
                        inbox.addMessageCountListener(new MessageCountAdapter() {
                            @Override
                            public void messagesAdded(MessageCountEvent event) {
                                tellConsole(event.getMessages());
                            }
                        });
                        sharedStore = connected;
                        sharedFolder = inbox;
                    }
                    // idle() returns whenever another thread uses the folder, so it is entered again.
                    while (running) {
                        inbox.idle();
                    }
                } catch (AuthenticationFailedException e) {
                    // A refused login does not get better by waiting.
                    e.printStackTrace();
                    if (running) {
                        running = false;
                        stopSelf();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    release();
                }
                if (running) {
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            release();
        }

        synchronized void release() {
            if (sharedFolder == folder) sharedFolder = null;
            if (sharedStore == store) sharedStore = null;
            try {
                if (folder != null && folder.isOpen()) folder.close(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (store != null) store.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            folder = null;
            store = null;
        }

        void halt() {
            running = false;
            interrupt();
            // Closing means network I/O, which Android does not allow on the main thread. Closing
            // the folder also ends a running idle().
            new Thread(new Runnable() {
                public void run() {
                    release();
                }
            }).start();
        }
    }
}
