/*
 * Robolectric tests that run the e-mail photo import activity (updatedbWithSmtp), the IMAPListener
 * service and the EmailLogin screen against a GreenMail IMAPS server. The server starts on a
 * dynamic port for each test. setUp stores the receiving account and a first camera in shared
 * preferences, pointing at that server and at a temporary photos folder. mail() delivers multipart
 * messages with JPEG attachments straight into the inbox. await() polls a condition while draining
 * the main looper, because the import and the listener work off the main thread. tearDown stops
 * any listener still running and waits for its shared store to close before stopping the server.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** E-mail import (updatedbWithSmtp), the IDLE listener and EmailLogin against GreenMail IMAPS on this machine. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's IMAPS server enables cipher suites Conscrypt lacks
public class ImapImportTest {
    /**
     * A fresh folder for each test, so files() lists only what the current test's imports saved.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GreenMail greenMail;
    private GreenMailUser user;
    private Application app;
    private File camDir;
    /**
     * Set only while a listener test runs; tearDown uses it to stop a listener that a failed
     * assertion left running.
     */
    private ServiceController<IMAPListener> listener;

    @BeforeClass public static void trustGreenMailCertificate() throws Exception {
        // GreenMail's IMAPS certificate is self-signed; the app's sessions use the default SSL context.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // Set once for the class, before setUp starts any server or import, so the app's IMAPS
        // sessions in every test use this context.
        SSLContext.setDefault(ctx);
    }

    @Before public void setUp() throws Exception {
        // dynamicPort picks a free port, so account() reads the port back from the running server
        // rather than assuming one.
        ServerSetup imaps = ServerSetupTest.IMAPS.dynamicPort();
        imaps.setServerStartupTimeout(20000); // a busy machine starts it slowly
        greenMail = new GreenMail(imaps);
        greenMail.start();
        // The login and the e-mail address are the same string, which account() stores as
        // smtpToMail.
        user = greenMail.setUser("traps@localhost", "traps@localhost", "secret");
        app = RuntimeEnvironment.getApplication();
        File photos = tmp.newFolder("photos");
        camDir = new File(photos, "cam1");
        // The stats make the photos folder look roomy, so the low-storage cleanup stays off until
        // a test shrinks them.
        ShadowStatFs.registerStats(photos, 100000, 100000, 100000);
        // camNames lists the cameras, each followed by a semicolon. Only cam1 is set up here as an
        // e-mail camera; the listener test adds the others.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photoDirConsole", photos.getPath())
                .putString("camNames", "cam1;cam2;cam3;").apply();
        account("secret");
        // Mail from cam1's sender address is imported for cam1; mail from any other sender is left
        // alone.
        camera("cam1", "cam1@localhost", null, null);
    }

    @After public void tearDown() {
        // An intent with action stopidle stops the listener the same way the listener test does.
        // startCommand needs a start id, and any number not used before serves.
        if (listener != null) listener.withIntent(new Intent().putExtra("action", "stopidle")).startCommand(0, 9);
        // sharedStore is cleared only after the listener has closed its connection. Waiting for
        // that keeps the server from being stopped underneath it; with no listener the static is
        // expected to be null already.
        await(() -> IMAPListener.sharedStore == null);
        greenMail.stop();
    }

    /**
     * Points the receiving account at the running server's bind address and port. A wrong password
     * makes the login fail.
     */
    private void account(String password) {
        app.getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit()
                .putString("smtpToMail", "traps@localhost").putString("smtpToPassword", password)
                .putString("imapServer", greenMail.getImaps().getBindTo())
                .putString("imapPort", String.valueOf(greenMail.getImaps().getPort())).apply();
    }

    /**
     * Marks a camera as an e-mail sender in a preference file named after it. push and notif are
     * stored as enabled or disabled when given. The listener test shows they decide whether a
     * notice is posted and on which channel.
     */
    private void camera(String name, String sender, String push, String notif) {
        SharedPreferences.Editor e = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                .putString("smtp", "enabled").putString("sendingemail", sender);
        if (push != null) e.putString("push", push).putString("notif", notif);
        e.apply();
    }

    /**
     * Builds a message with a text part and one image/jpeg attachment per name. Each attachment
     * holds the bytes of "jpeg " plus its name, so a saved file's length shows which attachment it
     * came from. The message is delivered unseen into the inbox.
     */
    private void mail(String from, String subject, String... files) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipients(Message.RecipientType.TO, "traps@localhost");
        m.setSubject(subject);
        m.setSentDate(new Date());
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("motion");
        mp.addBodyPart(text);
        for (String f : files) {
            MimeBodyPart att = new MimeBodyPart();
            att.setDataHandler(new DataHandler(new ByteArrayDataSource(("jpeg " + f).getBytes(), "image/jpeg")));
            att.setFileName(f);
            att.setDisposition(Part.ATTACHMENT);
            mp.addBodyPart(att);
        }
        m.setContent(mp);
        // saveChanges fills in the MIME headers for the multipart content before delivery.
        m.saveChanges();
        user.deliver(m);
    }

    /**
     * Polls up to 300 times, 50 ms apart (about 15 seconds), idling the main looper each round so
     * posted UI work runs. It then idles once more and asserts, so a timeout fails the test
     * instead of falling through.
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The edit flag adds an edit extra; the first test passes it on the run that starts the
     * listener.
     */
    private updatedbWithSmtp start(String cam, boolean edit) {
        Intent i = new Intent(app, updatedbWithSmtp.class).putExtra("camname", cam);
        if (edit) i.putExtra("edit", "edit");
        return Robolectric.buildActivity(updatedbWithSmtp.class, i).setup().get();
    }

    /**
     * Waits until the activity finishes itself, which the tests expect both when mail is found and
     * when none is.
     */
    private updatedbWithSmtp runImport(String cam, boolean edit) {
        updatedbWithSmtp a = start(cam, edit);
        await(a::isFinishing);
        return a;
    }

    /**
     * List order is up to the file system, so the names are sorted for stable comparisons. This
     * expects cam1's folder to exist by then.
     */
    private List<String> files() {
        String[] names = camDir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * Starts from every notification the shadow manager holds, then drops the listener's
     * foreground notice, so only notices about mail remain.
     */
    private List<Notification> notices() {
        List<Notification> all = new ArrayList<>(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications());
        all.removeIf(n -> n.getChannelId().equals("imapidle")); // the foreground notice of the listener
        return all;
    }

    /**
     * Titles are camera names in these tests; returns null when no notice has that title.
     */
    private Notification notice(String title) {
        for (Notification n : notices()) if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    @Test public void importsUnreadCameraMailOnceAndStartsListener() throws Exception {
        mail("cam1@localhost", "motion", "pic1.jpg");
        mail("other@localhost", "spam", "other.jpg");
        // message 1 is left over from an interrupted run and is unseen as well: fetched once only
        app.getSharedPreferences("cam1", 0).edit().putStringSet("messagesSmtp", new java.util.HashSet<>(List.of("1"))).apply();

        runImport("cam1", true);

        assertEquals(List.of("pic1.jpg"), files());
        // The toast counts only the cam1 message; the mail from another sender is not counted.
        assertEquals("1 E-mails found", ShadowToast.getTextOfLatestToast());
        // The pending id set is removed once the import completes.
        assertNull(app.getSharedPreferences("cam1", 0).getStringSet("messagesSmtp", null));
        // The completed edit run starts the listener with the startidle action.
        Intent listener = shadowOf(app).getNextStartedService();
        assertEquals(IMAPListener.class.getName(), listener.getComponent().getClassName());
        assertEquals("startidle", listener.getStringExtra("action"));

        // the mail is now seen: a second run finds nothing new
        Activity again = runImport("cam1", false);
        // Nothing new on the server: the activity ends with RESULT_CANCELED and no file is added.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals(List.of("pic1.jpg"), files());
    }

    @Test public void listenerTellsConsoleSharesInboxAndStops() throws Exception {
        camera("cam2", "cam2@localhost", "disabled", "enabled");
        camera("cam3", "cam3@localhost", "disabled", "disabled");
        // Kept in the listener field as well, so tearDown can stop the service if an assertion
        // fails first.
        ServiceController<IMAPListener> sc = listener = Robolectric.buildService(IMAPListener.class,
                new Intent(app, IMAPListener.class).putExtra("action", "startidle")).create().startCommand(0, 1);
        assertTrue(shadowOf(sc.get()).getLastForegroundNotification() != null);
        // sharedFolder is set once the listener has opened the inbox. The half-second sleep lets
        // it settle into waiting before the first message arrives.
        await(() -> IMAPListener.sharedFolder != null);
        Thread.sleep(500);

        mail("other@localhost", "spam", "x.jpg");
        mail("cam3@localhost", "quiet", "y.jpg");
        mail("cam2@localhost", "motion", "pic2.jpg");
        await(() -> notice("cam2") != null);
        assertEquals(1, notices().size()); // none for a stranger or a camera with both notices off
        // cam2 has push disabled and notif enabled, which gives the Messages channel.
        assertEquals("Messages", notice("cam2").getChannelId());
        mail("cam1@localhost", "motion", "pic1.jpg");
        await(() -> notice("cam1") != null);
        // cam1 stores no push or notif values and gets pushnotifchannel.
        assertEquals("pushnotifchannel", notice("cam1").getChannelId());

        // the import reuses the listener's open inbox and leaves it open
        Object inbox = IMAPListener.sharedFolder;
        Activity imp = runImport("cam1", false);
        // The listener's notice left the cam1 mail for the import, which still finds it and
        // returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());
        assertEquals(List.of("pic1.jpg"), files());
        assertSame(inbox, IMAPListener.sharedFolder);
        assertTrue(IMAPListener.sharedFolder.isOpen());

        sc.withIntent(new Intent(app, IMAPListener.class).putExtra("action", "stopidle")).startCommand(0, 2);
        // stopSelf is seen at once, but the store and the folder are closed later, hence the wait.
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        await(() -> IMAPListener.sharedStore == null && IMAPListener.sharedFolder == null);
        // Cleared so tearDown does not send a second stop.
        listener = null;
    }

    @Test public void refusedLoginOpensEmailLoginThatSavesTheAccount() throws Exception {
        mail("cam1@localhost", "motion", "pic1.jpg");
        account("wrong");
        // a stale access token is tried first (XOAUTH2), and refused as well
        app.getSharedPreferences("receivingEmail", 0).edit().putString("gmailtoken", "stale").apply();
        start("cam1", false);
        // The refused login makes the import start EmailLogin. peek leaves the intent in place for
        // getNextStartedActivity to take.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(EmailLogin.class.getName(), login.getComponent().getClassName());
        // recemailauth is the action the import passes for the receiving account's login.
        assertEquals("recemailauth", login.getStringExtra("action"));

        EmailLogin screen = Robolectric.buildActivity(EmailLogin.class, login).setup().get();
        // The login screen opened from the failed import shows its message and fills in the stored
        // address.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emailloginmessage).getVisibility());
        assertEquals("traps@localhost", ((TextView) screen.findViewById(R.id.emailaddress)).getText().toString());
        screen.findViewById(R.id.emailgoogle).performClick();
        // The sign-in button starts the sign-in hub for a result. The test answers nothing there
        // and goes on with a password instead.
        assertEquals(SignInHubActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        ((EditText) screen.findViewById(R.id.emailpassword)).setText("secret");
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.createDefault());
        screen.findViewById(R.id.emailsave).performClick();
        assertNull(GoogleSignIn.getLastSignedInAccount(app)); // a password signs the Google account out
        assertTrue(screen.isFinishing());
        SharedPreferences saved = app.getSharedPreferences("receivingEmail", 0);
        assertEquals("secret", saved.getString("smtpToPassword", ""));
        // Saving a password also drops the stored access token, so the next import logs in with
        // the password.
        assertFalse(saved.contains("gmailtoken"));

        Activity imp = runImport("cam1", false);
        assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());
        assertEquals(List.of("pic1.jpg"), files());
    }

    @Test public void noNetworkSaysSoAndCloses() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With neither mobile nor Wi-Fi network info, the import sees no connection.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        updatedbWithSmtp a = start("cam1", false);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noconnection), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // After the no-connection dialog, no login screen or other activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void failedLaterMessageKeepsSavedPictureAndOkRetries() throws Exception {
        mail("cam1@localhost", "motion", "pic1.jpg");
        // message 5, left over from an earlier run, is gone from the server: the fetch fails after pic1.jpg
        app.getSharedPreferences("cam1", 0).edit().putStringSet("messagesSmtp", new java.util.HashSet<>(List.of("5"))).apply();
        updatedbWithSmtp a = start("cam1", false);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // emailAgain is shown while the file from the readable message is already saved in the
        // folder.
        assertEquals(app.getString(R.string.emailAgain), shadowOf(failed).getMessage().toString());
        assertEquals(List.of("pic1.jpg"), files());
        // OK runs the fetch again, which meets the missing id 5 again.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != failed); // the retry fails the same way
        assertFalse(a.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // backing out ends the import
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test public void repeatedFileNameMissesEveryListedName() throws Exception {
        // pick a name whose earlier copy "1<name>" the file system lists before the name itself
        camDir.mkdirs();
        String name = null;
        // Each round creates a pair such as a.jpg and 1a.jpg, alternating which of the two is made
        // first by the parity of the letter. It stops at the first letter whose 1-prefixed name
        // the listing shows before the plain one.
        for (char c = 'a'; name == null; c++) {
            new File(camDir, (c % 2 == 0 ? "1" : "") + c + ".jpg").createNewFile();
            new File(camDir, (c % 2 == 0 ? "" : "1") + c + ".jpg").createNewFile();
            List<String> listed = Arrays.asList(camDir.list());
            if (listed.indexOf("1" + c + ".jpg") < listed.indexOf(c + ".jpg")) name = c + ".jpg";
        }
        // Both the name and its 1-prefixed copy already exist. The import must skip both and save
        // the attachment as 21 plus the name. For b.jpg, the new file is 21b.jpg, holding the 10
        // bytes of "jpeg b.jpg", while the empty 1b.jpg keeps length 0.
        mail("cam1@localhost", "motion", name);
        runImport("cam1", false);
        assertEquals(0, new File(camDir, "1" + name).length());
        assertEquals(("jpeg " + name).length(), new File(camDir, "21" + name).length());
    }

    @Test public void cleanupDropsOldestOverKeepFilesNumberAndOnLowStorage() throws Exception {
        camDir.mkdirs();
        // Two empty old files; old1 gets the earlier modified time, so it counts as the oldest.
        for (int i = 1; i <= 2; i++) {
            File old = new File(camDir, "old" + i + ".jpg");
            old.createNewFile();
            old.setLastModified(1000000L * i);
        }
        // With a limit of two files, adding new1.jpg makes three, so the oldest, old1.jpg, has to
        // go.
        app.getSharedPreferences("cam1", 0).edit().putInt("keepFilesNumber", 2).apply();
        mail("cam1@localhost", "motion", "new1.jpg");
        runImport("cam1", false);
        // The deletion can come after the activity finishes, so it is awaited.
        await(() -> !new File(camDir, "old1.jpg").exists());
        assertEquals(List.of("new1.jpg", "old2.jpg"), files());

        // no count limit, but little space: the oldest goes and a notice says so
        app.getSharedPreferences("cam1", 0).edit().putInt("keepFilesNumber", 0).apply();
        // 100 blocks in all with 10 free and 10 available makes space look low even though no file
        // limit is set.
        ShadowStatFs.registerStats(camDir.getParentFile(), 100, 10, 10);
        mail("cam1@localhost", "motion", "new2.jpg");
        runImport("cam1", false);
        await(() -> !new File(camDir, "old2.jpg").exists());
        assertEquals(List.of("new1.jpg", "new2.jpg"), files());
        // The low-storage notice is posted with id 32.
        assertEquals(app.getString(R.string.lowstoragephone), shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(32).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void backAsksBeforeStoppingTheImport() throws Exception {
        // a server that never answers keeps the import waiting
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            app.getSharedPreferences("receivingEmail", 0).edit().putString("imapServer", silent.getInetAddress().getHostAddress())
                    .putString("imapPort", String.valueOf(silent.getLocalPort())).apply();
            updatedbWithSmtp a = start("cam1", false);
            a.onBackPressed();
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.smtpwarning), shadowOf(ask).getMessage().toString());
            // The negative button keeps the import running.
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(a.isFinishing());
            a.onBackPressed();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After the positive button the status line shows interruptingwait while the import is
            // still blocked.
            assertEquals(app.getString(R.string.interruptingwait), ((TextView) a.findViewById(R.id.txtaddcam)).getText().toString());
            // Closing the socket ends the wait; the interrupted import then finishes without
            // opening any other screen.
            silent.close();
            await(a::isFinishing);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
