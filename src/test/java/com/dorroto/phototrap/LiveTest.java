/*
 * Robolectric tests for the Live activity. It signs in to the cloud database and loads a local
 * WebRTC page in a WebView, with the camera's parameters in its query. It then relays session
 * descriptions between the page and a messages node of the signed-in user. The helpers act as both
 * ends: bridge() calls the page's JavaScript interface, camera() writes into the node as the
 * remote trap would, and url() reads the last URL or javascript: call sent to the page. Each test
 * signs in with its own login, and idle() advances the main looper so database callbacks and
 * dialogs settle. Tree serves the photos folder as a document tree.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.services.AuthManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** Live from the console: sign-in, the page's parameters, its bridge calls and the cloud messages. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Each loaded page URL starts with PAGE, followed by comma-separated parameters: audio, video,
     * then the TURN server, user and password, or disabled followed by the user and credential
     * from remote config.
     */
    static final String CAM = "Back_yard", PAGE = "file:///android_asset/webrtc/index.html?C";
    /**
     * Static, so the counter keeps rising across all tests in the run and no login repeats.
     */
    static int logins;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    File photos;
    ActivityController<Live> controller;

    @Before
    public void setUp() throws Exception {
        // AuthManager keeps its sign-in state in statics, so they are reset for each test to make
        // it sign in afresh.
        AuthManager.usersRef = null;
        AuthManager.uid = null;
        photos = tmp.newFolder("photos");
        new File(photos, CAM).mkdir();
        // The console's photo folder; the camera's pictures and videos go into its CAM subfolder.
        prefs().edit().putString("photoDirConsole", photos.getPath()).apply();
        // A login of its own for each test: the in-process cloud outlives a test.
        cam().edit().putString("cloudConsolelogin", "console" + logins++ + "@example.org").putString("cloudConsolepwd", "secret").apply();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    SharedPreferences cam() {
        return app.getSharedPreferences(CAM, 0);
    }

    static void idle() {
        // 100 ms of looper time is enough for the in-process database callbacks the tests wait on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Opens Live for CAM and gives it 100 ms of looper time to sign in and load the page.
     */
    Live open() {
        if (controller != null) controller.destroy();           // signs out, so the next one signs in
        controller = Robolectric.buildActivity(Live.class, new Intent(app, Live.class).putExtra("camname", CAM)).setup();
        idle();
        return controller.get();
    }

    /**
     * Page loads and javascript: calls both go through loadUrl, so this returns whichever came
     * last.
     */
    static String url(Live live) {
        return shadowOf(live.webView).getLastLoadedUrl();
    }

    /**
     * The activity registers its bridge under the name Android, the name the page calls.
     */
    static Live.JsBridge bridge(Live live) {
        return (Live.JsBridge) shadowOf(live.webView).getJavascriptInterface("Android");
    }

    /**
     * A single string under users/<userId>/messages, which both ends overwrite with prefixed
     * messages.
     */
    static DatabaseReference messages(Live live) {
        return FirebaseDatabase.getInstance().getReference("users").child(live.userId).child("messages");
    }

    /**
     * Reads the node once: it attaches a listener, lets the looper deliver the current value, then
     * detaches. Returns null when no value arrived.
     */
    static String stored(Live live) {
        final String[] value = new String[1];
        ValueEventListener reader = new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(String.class); }
            public void onCancelled(DatabaseError error) { }
        };
        messages(live).addValueEventListener(reader);
        idle();
        messages(live).removeEventListener(reader);
        return value[0];
    }

    /** The camera writes into the shared messages node. */
    static void camera(Live live, String text) {
        messages(live).setValue(text);
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
        idle();                                                   // a screen made again signs in again
    }

    static String status(Live live) {
        return ((TextView) live.findViewById(R.id.textView22)).getText().toString();
    }

    Intent next(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Offer out, answer in, as the page and the camera do it. */
    static void answered(Live live) {
        // The offer is passed with CRLF line ends, the same form the camera's answer comes in.
        bridge(live).sendSDP("v=0\r\no=offer");
        idle();
        camera(live, "calleev=0\r\no=answer");
    }

    @Test
    public void signsInThenLoadsThePageWithTheCameraOrRemoteConfigTurnServer() {
        Live live = open();
        assertEquals(AuthManager.uid, live.userId);
        assertNotNull(live.userId);
        // The camera has no TURN setting here, so the page gets disabled, then the user and
        // credential from remote config.
        assertEquals(PAGE + "audio=false,video=true,disabled," + AuthManager.remoteConfig.getString("turnusername") + ","
                + AuthManager.remoteConfig.getString("turncredential"), url(live));
        assertEquals(app.getString(R.string.preparing), status(live));
        assertNotNull(live.menu.findItem(R.id.signin).getIcon());      // signed in after the menu was made
        // The flag test reads only the keep-screen-on bit of the window flags.
        assertTrue((live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        cam().edit().putBoolean("turn", true).putString("turnserver", "turn.example.org:3478")
                .putString("turnusername", "tu").putString("turnuserpwd", "tp").apply();
        // open() rebuilds the screen, so the camera's TURN server, user and password now replace
        // disabled.
        assertEquals(PAGE + "audio=false,video=true,turn.example.org:3478,tu,tp", url(open()));
    }

    @Test
    public void offerGoesIntoMessagesAndTheAnswerToThePage() {
        // Only create() runs, with no looper time, so the database is not connected yet when the
        // page sends its offer.
        controller = Robolectric.buildActivity(Live.class, new Intent(app, Live.class).putExtra("camname", CAM)).create();
        Live live = controller.get();
        bridge(live).sendSDP("v=0\r\no=offer");     // before the database answers: kept, sent once connected
        assertTrue(live.sdpPending);
        idle();
        // Offers are stored with a caller prefix; the camera's replies start with callee.
        assertEquals("callerv=0\r\no=offer", stored(live));
        assertTrue(live.callerSentOffer);
        assertEquals(app.getString(R.string.waitingcalleeresponse), status(live));

        camera(live, "calleev=0\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
        // The answer's CRLFs become semicolons before it is passed to gottenAnswer:
        // v=0\r\na=...\r\n turns into v=0;a=...;.
        assertEquals("javascript:gottenAnswer(\"v=0;a=fmtp:111 minptime=10;useinbandfec=1;\")", url(live));
        assertTrue(live.answerReceived);
        assertEquals(app.getString(R.string.calleeanswergot), status(live));
        // Double quotes inside the answer are escaped with a backslash, so the answer stays one
        // JavaScript string literal.
        camera(live, "calleev=0\r\ns=\"Back yard\"");
        assertEquals("javascript:gottenAnswer(\"v=0;s=\\\"Back yard\\\"\")", url(live));
    }

    @Test
    public void calleeHangUpAsksToReconnect() {
        Live live = open();
        camera(live, "calleehangup");                 // before any answer: nothing to hang up
        assertFalse(live.calleeHungUp);
        answered(live);
        camera(live, "calleehangup");
        // After an answer, the camera's hangup makes the activity tell the page to hang up.
        assertEquals("javascript:hangup()", url(live));
        // The page's own hangup goes to the camera as callerhangup.
        bridge(live).sendSDP("hangup");
        assertEquals("callerhangup", stored(live));
        assertEquals(app.getString(R.string.disconnected), status(live));
        bridge(live).closeWindow();
        // Once the page closes, the dialog offers to reconnect.
        assertEquals(app.getString(R.string.calleehangup), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get() != live);         // recreated: a new call
        assertEquals(CAM, controller.get().camName);
    }

    @Test
    public void cameraNotPaidWarnsOnceThenLeavesToTheGallery() {
        Live live = open();
        camera(live, "calleenotpaid:Basic");
        AlertDialog warning = dialog();
        assertEquals(app.getString(R.string.calleenotpaid, "Basic"), message(warning));
        camera(live, "calleenotsupported:Video");
        // A second refusal while the first warning is still up shows no new dialog.
        assertSame(warning, dialog());
        click(warning, DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:hangup()", url(live));
        bridge(live).closeWindow();
        Intent gallery = next(PhotogalleryView.class);
        assertEquals(CAM, gallery.getStringExtra("camname"));
        // The gallery opens the camera's subfolder of the console photo folder.
        assertEquals(photos.getPath() + "/" + CAM, gallery.getStringExtra("path"));
        assertTrue(live.isFinishing());
    }

    @Test
    public void cameraNotSupportedWarns() {
        Live live = open();
        camera(live, "calleenotsupported:Android 4");
        assertEquals(app.getString(R.string.calleenotsupported, "Android 4"), message(dialog()));
    }

    @Test
    public void peerConnectionFailureOffersReconnectOrClose() {
        Live live = open();
        bridge(live).connLog("startIceCollection");
        // Log strings from the page are turned into status texts; pcfailed also opens a dialog.
        assertEquals(app.getString(R.string.findingroutes), status(live));
        bridge(live).connLog("pcfailed");
        assertEquals(app.getString(R.string.connfailed), status(live));
        assertEquals(app.getString(R.string.pcfailed), message(dialog()));
        // The negative button closes: the page hangs up, and closing the window leads to the
        // gallery.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:hangup()", url(live));
        bridge(live).closeWindow();
        next(PhotogalleryView.class);
    }

    @Test
    public void closeWindowWithoutCallFinishesAndAfterAnAnswerReportsTheLostConnection() {
        Live live = open();
        bridge(live).closeWindow();
        assertTrue(live.isFinishing());
        // Closing the window before any call ends the screen without starting another one.
        assertNull(shadowOf(app).getNextStartedActivity());

        live = open();
        answered(live);
        bridge(live).closeWindow();
        // After an answered call, closing the window counts as a lost connection, and the dialog
        // must be answered before the screen ends.
        assertFalse(live.isFinishing());
        assertEquals(app.getString(R.string.connfailed), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(live.isFinishing());
    }

    @Test
    public void freeViewIsInterruptedAfterThirtySecondsAndOffersAnUpgrade() {
        Live live = open();
        bridge(live).gotStream();
        // Once a stream arrives, the status text is hidden.
        assertEquals(View.GONE, live.statusText.getVisibility());
        // 31 s of looper time passes the 30-second limit on free viewing that starts at gotStream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("javascript:hangup()", url(live));
        bridge(live).closeWindow();
        assertEquals(app.getString(R.string.videointerrupted), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button opens Console with the upgrade action.
        assertEquals("upgrade", next(Console.class).getAction());
        assertTrue(live.isFinishing());

        // liveVideoNonInterAllowed lifts the limit, so after 31 s the last URL is still the page
        // itself.
        prefs().edit().putString("liveVideoNonInterAllowed", "true").apply();
        live = open();
        bridge(live).gotStream();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(url(live).startsWith(PAGE));
    }

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A small real JPEG, passed through saveBlob as the captured picture.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Takes a picture and records a video through the buttons and the bridge. */
    void captureAndRecord(Live live, byte[] video) {
        bridge(live).gotStream();
        live.findViewById(R.id.capturebtn).performClick();
        assertEquals("javascript:takePicture()", url(live));
        assertEquals(app.getString(R.string.captured), ShadowToast.getTextOfLatestToast());
        // Pictures arrive as a data URL with a base64 body and false; videos arrive as bare base64
        // with true.
        bridge(live).saveBlob("data:image/jpeg;base64," + Base64.encodeToString(jpeg(), Base64.NO_WRAP), false);
        live.findViewById(R.id.recordbtn).performClick();
        assertEquals("javascript:recordVideo(true)", url(live));
        // textView124 is visible only while recording.
        assertEquals(View.VISIBLE, live.findViewById(R.id.textView124).getVisibility());
        live.findViewById(R.id.recordbtn).performClick();
        assertEquals("javascript:recordVideo(false)", url(live));
        assertEquals(View.INVISIBLE, live.findViewById(R.id.textView124).getVisibility());
        bridge(live).saveBlob(Base64.encodeToString(video, Base64.NO_WRAP), true);
    }

    /** The camera folder's files once the video (saved in the background, made before it is written) is there. */
    File[] saved() throws InterruptedException {
        File dir = new File(photos, CAM);
        // Waits up to 5 s (100 × 50 ms) until there are two files and neither is still empty.
        for (int i = 0; i < 100 && (dir.list().length < 2 || Arrays.stream(dir.listFiles()).anyMatch(f -> f.length() == 0)); i++) Thread.sleep(50);
        File[] files = dir.listFiles();
        // Sorting by path puts the LivePicture file before the LiveVideo file.
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("LivePicture_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertTrue(files[0].length() > 0);
        assertTrue(files[1].getName(), files[1].getName().matches("LiveVideo_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        return files;
    }

    @Test
    public void picturesAndVideosGoIntoTheCameraFolder() throws Exception {
        // Any bytes do; the check is that the saved file holds exactly these bytes.
        byte[] video = {0x1a, 0x45, (byte) 0xdf, (byte) 0xa3, 1, 2, 3};
        captureAndRecord(open(), video);
        assertArrayEquals(video, Files.readAllBytes(saved()[1].toPath()));
    }

    /**
     * A document tree (what the folder picker grants) over the photos folder, answering what DocumentFile asks:
     * a document, its children, creating one and opening it. Document ids are file paths.
     */
    public static class Tree extends ContentProvider {
        /**
         * The authority under which the test registers the provider.
         */
        static final String AUTHORITY = "com.dorroto.phototrap.test.tree";

        /**
         * A URI whose last segment is children lists the directory's files; any other URI yields
         * the document itself. Only the id, the name and the directory MIME type are filled in;
         * other columns stay null.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File doc = new File(DocumentsContract.getDocumentId(uri));
            File[] files = uri.getLastPathSegment().equals("children") ? doc.listFiles() : new File[] {doc};
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String c : projection) {
                    row.add(c.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? f.getPath()
                            : c.equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? f.getName()
                            : c.equals(DocumentsContract.Document.COLUMN_MIME_TYPE) && f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : null);
                }
            }
            return cursor;
        }

        /**
         * Answers the create-document call with a child URI whose id is the parent's path plus "/"
         * plus the display name. The file is made later, when openFile opens it with a write mode
         * such as w, which includes create.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable("uri");
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, DocumentsContract.getDocumentId(parent) + "/" + name));
            return out;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The document id is the file path itself, so it is opened directly.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void picturesAndVideosGoIntoTheCameraFolderOfADocumentTree() throws Exception {
        // Registers Tree so document-tree URIs under its authority resolve to it.
        Robolectric.setupContentProvider(Tree.class, Tree.AUTHORITY);
        // The photo folder becomes a tree URI whose document id is the photos path.
        prefs().edit().putString("photoDirConsole", DocumentsContract.buildTreeDocumentUri(Tree.AUTHORITY, photos.getPath()).toString()).apply();
        byte[] video = {1, 2, 3, 4, 5};
        captureAndRecord(open(), video);
        // Document ids are plain paths, so saved() can check the real files.
        assertArrayEquals(video, Files.readAllBytes(saved()[1].toPath()));
    }

    @Test
    public void turnSettingsAreSavedOnlyWhenComplete() {
        Live live = open();
        live.menu.performIdentifierAction(R.id.settings, 0);
        AlertDialog settings = dialog();
        // With TURN off, its server field is disabled and its user field hidden.
        assertFalse(settings.findViewById(R.id.editText6).isEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.editText7).getVisibility());
        ((Switch) settings.findViewById(R.id.switch3)).setChecked(true);
        ((EditText) settings.findViewById(R.id.editText5)).setText("stun.example.org:3478");
        ((Switch) settings.findViewById(R.id.switch4)).setChecked(true);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.textView33).getVisibility());
        ((EditText) settings.findViewById(R.id.editText6)).setText("turn.example.org: 3478");
        ((EditText) settings.findViewById(R.id.editText7)).setText("tu");
        ((EditText) settings.findViewById(R.id.editText8)).setText("tp");
        click(settings, DialogInterface.BUTTON_POSITIVE);
        assertTrue(cam().getBoolean("stun", false));
        assertEquals("stun.example.org:3478", cam().getString("stunserver", ""));
        assertTrue(cam().getBoolean("turn", false));
        live = controller.get();                                  // recreated with the new server
        assertEquals(PAGE + "audio=false,video=true,turn.example.org:3478,tu,tp", url(live));

        live.menu.performIdentifierAction(R.id.settings, 0);
        settings = dialog();
        assertEquals("tu", ((EditText) settings.findViewById(R.id.editText7)).getText().toString());
        ((EditText) settings.findViewById(R.id.editText5)).setText("");
        ((EditText) settings.findViewById(R.id.editText8)).setText("");
        click(settings, DialogInterface.BUTTON_POSITIVE);
        assertFalse(cam().getBoolean("stun", true));
        assertFalse(cam().getBoolean("turn", true));
        assertEquals("turn.example.org:3478", cam().getString("turnserver", ""));
        // With TURN now off, the rebuilt page gets disabled again.
        assertTrue(url(controller.get()).contains(",disabled,"));
    }

    @Test
    public void galleryAndRemoteControlButtonsHangUpAndOpenTheirScreens() {
        Live live = open();
        live.findViewById(R.id.gallerybtn).performClick();
        // No page load has been reported yet, so the gallery button writes callerhangup to the
        // node and leaves at once.
        assertEquals("callerhangup", stored(live));
        assertEquals(photos.getPath() + "/" + CAM, next(PhotogalleryView.class).getStringExtra("path"));
        assertTrue(live.isFinishing());

        live = open();
        live.findViewById(R.id.remotebtn).performClick();         // the camera has no cloud console
        assertEquals(app.getString(R.string.cannotremotecontrol), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button opens AddEditCamera to edit the camera.
        Intent edit = next(AddEditCamera.class);
        assertEquals("edit", edit.getStringExtra("action"));
        assertEquals(CAM, edit.getStringExtra("camname"));

        cam().edit().putBoolean("cloudConsole", true).apply();
        live.findViewById(R.id.remotebtn).performClick();
        Intent remote = next(RemoteControl.class);
        assertEquals(CAM, remote.getStringExtra("camname"));
        // RemoteControl gets the camera name and the whole console photo folder, not the camera's
        // subfolder.
        assertEquals(photos.getPath(), remote.getStringExtra("consoleDir"));
        assertTrue(live.isFinishing());

        live = open();                                              // page running: it hangs up first
        // Reporting a load of PAGE to the WebViewClient marks the page as running.
        shadowOf(live.webView).getWebViewClient().onLoadResource(live.webView, PAGE);
        live.findViewById(R.id.gallerybtn).performClick();
        assertEquals("javascript:hangup()", url(live));
        // With the page running, the screen waits for the page to close. The remote button chosen
        // meanwhile decides what closeWindow opens next.
        assertFalse(live.isFinishing());
        live.findViewById(R.id.remotebtn).performClick();
        bridge(live).closeWindow();
        next(RemoteControl.class);
    }

    @Test
    public void theTrapOnTheSameLoginSaysItIsNotPaidOrAnswersWithItsCamera() {
        String offer = "v=0\r\no=offer,1";
        // The trap (MainActivity) signs in with the camera's login, so both sides share the same
        // messages node.
        prefs().edit().putString("cloudConsolelogin", cam().getString("cloudConsolelogin", "")).putString("cloudConsolepwd", "secret")
                .putString("mode", "photo").putBoolean("armedCam", true).apply();
        MainActivity trap = Robolectric.buildActivity(MainActivity.class).setup().get();
        Live live = open();
        // One second lets the trap sign in and open its camera for the armed photo mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(trap.cameraOpen);
        bridge(live).sendSDP(offer);
        idle();
        // Without live video allowed, the trap replies that it is not paid, with demo as the plan.
        assertEquals(app.getString(R.string.calleenotpaid, "demo"), message(dialog()));

        MainActivity.appConfig.liveVideoAllowed = "true";               // paid, set by the test alone
        bridge(live).sendSDP(offer);
        idle();
        // To answer, the trap closes its camera and loads callee.html with the offer URL-encoded,
        // followed by disabled and two empty values.
        assertFalse(trap.cameraOpen);
        WebView page = trap.findViewById(R.id.liveView);
        assertEquals("file:///android_asset/webrtc/callee.html?" + Uri.encode(offer) + ",disabled,,", shadowOf(page).getLastLoadedUrl());
        ((MainActivity) shadowOf(page).getJavascriptInterface("Android")).sendAnswer("v=0\r\no=answer");
        idle();
        assertEquals("javascript:gottenAnswer(\"v=0;o=answer\")", url(live));
        assertEquals(app.getString(R.string.calleeanswergot), status(live));
        bridge(live).sendSDP("hangup");
        idle();
        assertTrue(trap.cameraOpen);                                     // the photo mode is armed again

        bridge(live).sendSDP(offer);
        idle();
        // Stopping on the trap during a call sends calleehangup.
        trap.stopButton.performClick();
        idle();
        assertEquals("calleehangup", stored(live));
    }

    @Test
    public void refusedSignInAsksForTheLoginOrExits() {
        // An empty login makes sign-in fail.
        cam().edit().putString("cloudConsolelogin", "").apply();
        Live live = open();
        assertTrue(live.authFailed);
        assertEquals(app.getString(R.string.authfailed), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog login = dialog();
        // The login dialog keeps the stored password; only a new login is typed in.
        assertEquals("secret", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
        ((EditText) login.findViewById(R.id.editText4)).setText("console" + logins++ + "@example.org");
        click(login, DialogInterface.BUTTON_POSITIVE);
        live = controller.get();
        assertFalse(live.authFailed);
        // The rebuilt screen signs in with the new login and loads the page.
        assertTrue(url(live).startsWith(PAGE + "audio=false"));

        cam().edit().putString("cloudConsolelogin", "").apply();
        live = open();
        // The negative button gives up: the page hangs up, and closing it finishes the screen.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:hangup()", url(live));
        bridge(live).closeWindow();
        assertTrue(live.isFinishing());
    }

    @Test
    public void bannerShowsOnlyToUnpaidUsersOutsideTheFreezeAfterAClick() {
        Live live = open();
        View adMob = live.findViewById(R.id.adMobView);
        // By default the banner is shown and holds an ad view.
        assertEquals(View.VISIBLE, adMob.getVisibility());
        assertTrue(((android.view.ViewGroup) adMob).getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        // Each row is a preference that alone hides the banner: notpaid false, canAds false,
        // freeapp true, or an adsClickTime of now. The null value marks the row that stores a time
        // instead of a boolean.
        String[][] noBanner = {{"notpaid", "false"}, {"canAds", "false"}, {"freeapp", "true"}, {"adsClickTime", null}};
        for (String[] pref : noBanner) {
            // clear() drops every default preference and then restores the photo folder, so only
            // the one row's preference differs from the defaults.
            SharedPreferences.Editor editor = prefs().edit().clear().putString("photoDirConsole", photos.getPath());
            if (pref[1] == null) editor.putLong(pref[0], System.currentTimeMillis());
            else editor.putBoolean(pref[0], Boolean.parseBoolean(pref[1]));
            editor.apply();
            live = open();
            assertEquals(pref[0], View.GONE, live.findViewById(R.id.adMobView).getVisibility());
        }

        prefs().edit().clear().putString("photoDirConsole", photos.getPath()).apply();
        Locale locale = Locale.getDefault();
        // With a Russian default locale, yandexBanner is shown instead of adMobView.
        Locale.setDefault(new Locale("ru"));
        try {
            live = open();
            assertEquals(View.VISIBLE, live.findViewById(R.id.yandexBanner).getVisibility());
            assertEquals(View.GONE, live.findViewById(R.id.adMobView).getVisibility());
        } finally {
            // The default locale is restored so that later tests run with the usual one.
            Locale.setDefault(locale);
        }
    }
}
