/*
 * Robolectric tests of MainActivity's trap modes and what they produce. They cover switching by
 * button and by intent, car, video and archive clips uploaded to a fake Drive, pictures taken on a
 * preview change and sent by MMS, memory control, Drive backup and restore through UpdateFlow, and
 * commands arriving over Firebase. setUp grants the runtime permissions, adds one back camera and
 * clears UpdateFlow's static Drive helpers. A test then starts the screen, presses a mode button
 * and usually advances the main looper's clock 3500 ms before feeding preview frames. Static
 * fields on MainActivity and UpdateFlow outlive a test, so each test sets the ones it relies on.
 * Uploads, MMS sends and recorder stops finish on other threads, so driveCall and until poll with
 * real sleeps between looper runs.
 */
package com.dorroto.phototrap;

import static com.dorroto.phototrap.DriveBackupHelperTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.tabs.TabLayout;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.services.AuthManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Records every request the Drive client makes; tests hand its drive() to a DriveBackupHelper
     * or UpdateFlow and then search its calls.
     */
    final DriveBackupHelperTest.FakeDrive server = new DriveBackupHelperTest.FakeDrive();
    /**
     * Holds only the latest start, and tearDown destroys it unconditionally, so every test must
     * start the screen.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // All four granted, so the start does not stop to ask for any of them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // Camera id 0 becomes a back-facing camera, the one the modes open;
        // theCamerasFoundAtTheStartMakeTheSettingsTabs adds a second.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        DriveBackupHelper.idle = true;
        // A helper left by an earlier test would otherwise receive this test's uploads.
        UpdateFlow.driveHelper = UpdateFlow.archiveDriveHelper = null;
    }

    @After
    public void tearDown() {
        // a screen left alive would still hear the next test's broadcasts
        controller.destroy();
        zbn.zbc(app).zbd(); // signed out
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static void idle(long millis) {
        // Moves the looper's fake clock forward and runs every task falling due by then, including
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the fake Drive saw a call holding every part, and gives that call. */
    String driveCall(String... parts) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s of real time, because the upload runs off the main
        // thread. Each round first idles the looper so main-thread steps of the upload can run,
        // then looks at the calls server.calls(parts[0]) gives for one containing every part.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : server.calls(parts[0])) {
                if (Arrays.stream(parts).allMatch(call::contains)) return call;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no Drive call with " + Arrays.toString(parts) + " in " + server.calls);
    }

    Intent nextStartedService(Class<?> service) {
        // Drains started services until the wanted class, discarding others on the way; null when
        // none is found.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    @Test
    public void modesSwitchByButtonAndByIntentAndStop() {
        MainActivity activity = start();
        assertEquals("Camera: off", text(activity, R.id.txtMode));
        activity.findViewById(R.id.btnVideo).performClick();
        // Lets the delayed steps of the mode switch run before the checks.
        idle(3500);
        assertEquals("video", prefs.getString("mode", ""));
        assertTrue(prefs.getBoolean("armedCam", false));
        assertFalse(prefs.getBoolean("armedUsb", true));
        assertEquals("alarmgallery", prefs.getString("spinner", ""));
        assertTrue(activity.cameraOpen);
        assertEquals("Camera: Video", text(activity, R.id.txtMode));
        assertNotNull(nextStartedService(HeadSetService.class));
        // the service shows the trap's notification in the foreground
        ServiceController<HeadSetService> service = Robolectric.buildService(HeadSetService.class).create().startCommand(0, 1);
        assertEquals(-99, shadowOf(service.get()).getLastForegroundNotificationId());
        assertSame(MainActivity.foregroundNotification, shadowOf(service.get()).getLastForegroundNotification());

        // a command intent stops the running mode first; cam=0 leaves the built-in camera unarmed
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("mode", "archive").putExtra("cam", "0"));
        idle(3500);
        assertEquals("archive", MainActivity.lastCommand);
        assertEquals("archive", prefs.getString("mode", ""));
        assertTrue(prefs.getBoolean("archivegallery", false));
        assertEquals("archivegallery", prefs.getString("spinner", ""));
        assertFalse(prefs.getBoolean("armedCam", true));
        assertFalse(activity.cameraOpen);
        assertEquals("Camera: off", text(activity, R.id.txtMode));

        // Stopping writes "stop" at once and stops the headset service with no looper time needed.
        activity.stopButton.performClick();
        assertEquals("stop", prefs.getString("mode", ""));
        assertEquals(HeadSetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void carClipsAreRecordedBlinkedAndSentToTheArchive() throws Exception {
        recordable();
        // a subscription bought, as BillingHelper records it: the full profile allows Drive
        prefs.edit().putBoolean("notpaid", false).putString("purchasedProductId", MainActivity.SUBS_SKU)
                .putInt("video_length", 3).putBoolean("carsendgdrive", true).commit();
        // The archive folder name maps to the id arch1, which the upload must name as its parent.
        app.getSharedPreferences("gdrivearchivefolders", Context.MODE_PRIVATE).edit().putString("VideoArchive", "arch1").commit();
        MainActivity activity = start();
        UpdateFlow.archiveDriveHelper = new DriveBackupHelper(server.drive(), app);
        activity.findViewById(R.id.btnCar).performClick();
        idle(3500);
        // car runs as video with the car flag and shows the car panel
        assertEquals("video", MainActivity.currentMode);
        assertTrue(prefs.getBoolean("car", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl).getVisibility());
        assertEquals("Camera: Car", text(activity, R.id.txtMode));
        PhotoRecorder first = activity.recorder;
        // The first clip has begun recording; compared later to show that a new recorder replaced
        // it.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(first.recorder).getState());

        // away from the screen, the mode label blinks while the clip records
        controller.pause();
        idle(1000);
        // Opaque red, the blink colour checked one second after the pause.
        assertEquals(0xFFFF0000, ((TextView) activity.findViewById(R.id.txtMode)).getCurrentTextColor());

        // the clip ends after video_length seconds, goes to the Drive archive, and the next one starts
        idle(2000);
        String upload = driveCall("uploadType=resumable", "\"parents\":[\"arch1\"]");
        // The clip's name is Car_ followed by digits and underscores.
        assertTrue(upload, upload.matches(".*\"name\":\"Car_[0-9_]*\\.mp4\".*"));
        assertNotSame(first, activity.recorder);
        assertNotNull(activity.recorder);

        // a recorder that failed is reported
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("videoFinished").putExtra("filePath", "recorderFailed"));
        idle(0);
        assertTrue(ShadowToast.showedToast("Video recording failed"));
    }

    @Test
    public void theCamerasFoundAtTheStartMakeTheSettingsTabs() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Each camera gets its view angle before the start, since the tab labels read it: 60 for
        // id 0, 70 for id 1.
        for (int id = 0; id < 2; id++) {
            // the view angle a phone reports; Robolectric's camera has none
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("horizontal-view-angle", String.valueOf(60 + id * 10));
            camera.setParameters(parameters);
            camera.release();
        }
        start();
        // Built after start(), since the tabs come from the cameras found at that start.
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TabLayout tabs = ((MyPreferenceCat) settings.findPreference("photoprefcat")).tabLayout;
        assertEquals(2, tabs.getTabCount());
        assertEquals("Back camera 60°", tabs.getTabAt(0).getText());
        assertEquals("Front camera 70°", tabs.getTabAt(1).getText());
        // Picking the front tab loads the resolution list for that camera.
        tabs.getTabAt(1).view.performClick();
        CharSequence[] sizes = ((ListPreference) settings.findPreference("photo_resolution")).getEntryValues();
        assertEquals(Arrays.asList("320 x 240", "640 x 480", "800 x 600"), Arrays.asList(sizes));
    }

    static void recordable() {
        // Registers a 480p profile for camera 0 so recording can be prepared: 640 x 480 at 30 fps
        // and 2,000,000 bit/s, with 44100 Hz mono audio at 96000 bit/s.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
    }

    @Test
    public void videoModeRecordsOneClipOnAChangeAndSendsItToDrive() throws Exception {
        recordable();
        prefs.edit().putBoolean("notpaid", false).putString("purchasedProductId", MainActivity.SUBS_SKU)
                .putInt("video_length", 3).putBoolean("gdrive", true).commit();
        app.getSharedPreferences("gdrivefolders", Context.MODE_PRIVATE).edit().putString("Phototrap", "trapfolder").commit();
        MainActivity activity = start();
        UpdateFlow.driveHelper = new DriveBackupHelper(server.drive(), app);
        activity.findViewById(R.id.btnVideo).performClick();
        idle(3500);
        // The shadow lets the test feed preview frames straight into the activity's callback.
        ShadowCamera camera = shadowOf(activity.camera);
        change(camera);
        PhotoRecorder clip = activity.recorder;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(clip.recorder).getState());
        // a change while the clip records starts no other
        camera.invokePreviewCallback(new byte[1536]);
        idle(1000);
        assertSame(clip, activity.recorder);
        // 1000 + 2000 ms after the change reaches the 3 s video_length, so the clip ends, uploads
        // and clears the recorder.
        idle(2000);
        String upload = driveCall("uploadType=resumable", "\"parents\":[\"trapfolder\"]");
        assertTrue(upload, upload.matches(".*\"name\":\"Video_[0-9_]*\\.mp4\".*"));
        assertNull(activity.recorder);
        // then the next change records again
        change(camera);
        assertNotNull(activity.recorder);
    }

    @Test
    public void archiveClipsFollowAndOldOnesAreDeleted() throws Exception {
        recordable();
        prefs.edit().putBoolean("notpaid", false).putString("purchasedProductId", MainActivity.SUBS_SKU)
                .putInt("video_length", 2).putBoolean("gdrivearchive", true).putString("archivesize", "2;1").commit();
        app.getSharedPreferences("gdrivearchivefolders", Context.MODE_PRIVATE).edit().putString("VideoArchive", "arch1").commit();
        MainActivity activity = start();
        UpdateFlow.archiveDriveHelper = new DriveBackupHelper(server.drive(), app);
        // Two hours ago in ms; Archive_old is that old, Archive_new is 7,200,000 - 4,000,000 =
        // 3,200,000 ms old, and the old .jpg shows that only clips are pruned.
        long twoHoursAgo = System.currentTimeMillis() - 7200000;
        File old = file(MainActivity.photoDirectory, "Archive_old.mp4");
        File hourOld = file(MainActivity.photoDirectory, "Archive_new.mp4");
        File picture = file(MainActivity.photoDirectory, "Preview_old.jpg");
        old.setLastModified(twoHoursAgo);
        picture.setLastModified(twoHoursAgo);
        hourOld.setLastModified(twoHoursAgo + 4000000);
        activity.findViewById(R.id.btnArchive).performClick();
        idle(3500);
        PhotoRecorder first = activity.recorder;
        assertNotNull(first);
        idle(2000);
        String upload = driveCall("uploadType=resumable", "\"parents\":[\"arch1\"]");
        assertTrue(upload, upload.matches(".*\"name\":\"Archive_[0-9_]*\\.mp4\".*"));
        assertNotSame(first, activity.recorder);
        assertNotNull(activity.recorder);
        // The clip older than the limit is gone, while the newer clip and the picture of the same
        // age remain.
        assertFalse(old.exists());
        assertTrue(hourOld.exists() && picture.exists());
    }

    @Test
    public void aFailedStartOrStopIsReportedAsAFailureOnlyAndTheStopLeavesTheNextClipAlone() throws Exception {
        recordable();
        start();
        List<String> finished = new ArrayList<>();
        // Collects the filePath of every "videoFinished" report sent during the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getStringExtra("filePath"));
            }
        }, new IntentFilter("videoFinished"));
        Camera camera = Camera.open(0);
        PhotoRecorder clip = new PhotoRecorder(app);
        clip.prepare(camera, 0, 0, 0, "Car_1.mp4");
        CountDownLatch nextPrepared = new CountDownLatch(1);
        // a phone's recorder whose start fails; its stop then throws, here once the next clip is prepared
        clip.recorder = new MediaRecorder() {
            @Override
            public void start() {
                throw new IllegalStateException();
            }

            @Override
            public void stop() {
                try {
                    nextPrepared.await();
                } catch (InterruptedException e) {
                }
                throw new RuntimeException("stop failed");
            }
        };
        clip.start();
        // clip.stop() has to return while the latch is still closed, so its recorder stop must run
        // off this thread; on this thread the test would block here for ever.
        clip.stop();
        // Prepares the next clip while the failing stop still waits, so clip.recorder already
        // points at the new recorder when the stop throws.
        clip.prepare(camera, 0, 0, 0, "Car_2.mp4");
        MediaRecorder next = clip.recorder;
        nextPrepared.countDown();
        until(() -> finished.size() == 2);
        Thread.sleep(200); // a finished report would follow the failed stop's
        idle(0);
        // Two failure reports, one for the start and one for the stop, and no file path.
        assertEquals(Arrays.asList("recorderFailed", "recorderFailed"), finished);
        assertSame(next, clip.recorder);
        // The failed stop left the next clip's recorder prepared and in place.
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadowOf(next).getState());
    }

    @Test
    public void twoPendingMmsSendsEachDeleteTheirOwnFileAndStopTheServiceForTheirOwnStart() throws Exception {
        start();
        File picture = new File(app.getCacheDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // One service built once and started twice below, with start ids 1 and 2, for the same
        // recipient and picture.
        ServiceController<MmsSender> mms = Robolectric.buildService(MmsSender.class, new Intent().putExtra("to", "5550100").putExtra("file", picture.getPath())).create();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        PendingIntent[] sent = new PendingIntent[2];
        File[] files = new File[2];
        for (int i = 0; i < 2; i++) {
            mms.startCommand(0, i + 1);
            until(() -> sms.getLastSentMultimediaMessageParams() != null);
            sent[i] = sms.getLastSentMultimediaMessageParams().getSentIntent();
            // The content URI's last segment names the cache file each send made; a send makes a
            // file of its own.
            files[i] = new File(app.getCacheDir(), sms.getLastSentMultimediaMessageParams().getContentUri().getLastPathSegment());
            // Cleared so the next until waits for the second send rather than seeing the first.
            sms.clearLastSentMultimediaMessageParams();
        }
        // each result deletes its own file and stops the service for its own start only
        for (int i = 0; i < 2; i++) {
            sent[i].send();
            idle(0);
            assertFalse(files[i].exists());
            // The second file exists only until its own result arrives: true after the first
            // result, false after the second.
            assertEquals(i == 0, files[1].exists());
            // stopSelf gets the start id of the send just reported, 1 and then 2, not the latest
            // start.
            assertEquals(i + 1, shadowOf(mms.get()).getStopSelfId());
        }
    }

    /** A frame change as the preview shows it: a dark frame, then a light one. */
    static void change(ShadowCamera camera) {
        byte[] light = new byte[1536];
        Arrays.fill(light, (byte) 200);
        // All-zero frame first, then one filled with 200, so the second differs from the first.
        camera.invokePreviewCallback(new byte[1536]);
        camera.invokePreviewCallback(light);
        // Runs the work the callbacks posted.
        idle(0);
    }

    @Test
    public void theChosenSizeZoomAndFocusReachTheCameraAndCarClipsTheirProfile() {
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_1080P, 2, 2, 12000000, 30, 1920, 1080, 3, 96000, 44100, 1));
        Camera phone = Camera.open(0);
        Camera.Parameters parameters = phone.getParameters();
        // The camera gets zoom up to step 2 and only continuous focus modes, so "auto" has to be
        // mapped onto one of these.
        parameters.unflatten(parameters.flatten() + ";zoom-supported=true;max-zoom=2;zoom-ratios=100,200,400;focus-mode-values=continuous-picture,continuous-video");
        phone.setParameters(parameters);
        phone.release();
        // the keys the settings screen saves the first camera's choices under
        prefs.edit().putString("photo_res", "800 x 600").putInt("zoom0", 2).putString("focusModePhoto0", "auto").putString("focusModeVideo0", "auto").putString("car_res0", "high").commit();
        MainActivity activity = start();
        activity.findViewById(R.id.btnPhoto).performClick();
        idle(3500);
        Camera.Parameters opened = activity.camera.getParameters();
        // From photo_res "800 x 600".
        assertEquals(800, opened.getPictureSize().width);
        assertEquals(2, opened.getZoom());
        assertEquals("continuous-picture", opened.getFocusMode()); // auto, as this camera offers it
        activity.findViewById(R.id.btnCar).performClick();
        idle(3500);
        // car_res0 "high" selects the 1080p profile registered at the start of this test.
        assertEquals(1080, shadowOf(activity.recorder.recorder).getVideoHeight());
        assertEquals("continuous-video", activity.camera.getParameters().getFocusMode());
    }

    @Test
    public void aWhileMotionClipEndsItsLengthAfterTheLastChange() {
        recordable();
        prefs.edit().putString("video_mode", "whilemotion").putInt("whilemotion_length", 5).putInt("video_length", 0).commit();
        MainActivity activity = start();
        activity.findViewById(R.id.btnVideo).performClick();
        idle(3500);
        // A change at 0 ms, a second at 4000 ms, so the clip should run until 4000 + 5000 = 9000
        // ms.
        change(shadowOf(activity.camera));
        PhotoRecorder clip = activity.recorder;
        idle(4000);
        change(shadowOf(activity.camera));
        idle(4000);
        // At 8000 ms the clip still runs, since the second change extended it.
        assertSame(clip, activity.recorder);
        idle(1500);
        // At 9500 ms the 5 s after the last change has passed and the clip has ended.
        assertNull(activity.recorder);
    }

    @Test
    public void aChangeWithinTheIntervalTakesNoPicture() throws InterruptedException {
        prefs.edit().putInt("interval", 10).commit();
        MainActivity activity = start();
        activity.findViewById(R.id.btnPhoto).performClick();
        idle(3500);
        // Changes at 0, 5 and 10 s; the one at 5 s falls within 10 s of the first picture and
        // takes none.
        for (int second = 0; second <= 10; second += 5) {
            change(shadowOf(activity.camera));
            idle(5000);
            Thread.sleep(2); // a picture's name is the real time to the millisecond
        }
        // the changes at 0 s and 10 s took one each
        assertEquals(2, MainActivity.photoDirectory.listFiles().length);
    }

    @Test
    public void aPictureTakenOnAChangeGoesByMmsAndToDrive() throws Exception {
        prefs.edit().putBoolean("notpaid", false).putString("purchasedProductId", MainActivity.SUBS_SKU).putBoolean("mms", true)
                .putString("phone", "5550100").putInt("delay", 1).putInt("interval", 0).putBoolean("gdrive", true).commit();
        app.getSharedPreferences("gdrivefolders", Context.MODE_PRIVATE).edit().putString("Phototrap", "trapfolder").commit();
        MainActivity activity = start();
        UpdateFlow.driveHelper = new DriveBackupHelper(server.drive(), app);
        activity.findViewById(R.id.btnPhoto).performClick();
        idle(3500);
        ShadowCamera camera = shadowOf(activity.camera);
        byte[] dark = new byte[1536];
        byte[] light = new byte[1536];
        Arrays.fill(light, (byte) 200);
        File folder = MainActivity.photoDirectory;

        // frames alike take nothing
        camera.invokePreviewCallback(dark);
        // Equal content in a new array, so only the bytes decide that nothing changed.
        camera.invokePreviewCallback(dark.clone());
        idle(2000);
        assertEquals(0, folder.listFiles().length);
        // a change takes a picture after the delay
        camera.invokePreviewCallback(light);
        // 500 ms is still inside the 1 s delay; at 1100 ms the picture exists.
        idle(500);
        assertEquals(0, folder.listFiles().length);
        idle(600);
        File[] pictures = folder.listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().startsWith("Preview_"));
        Intent mms = nextStartedService(MmsSender.class);
        assertEquals("5550100", mms.getStringExtra("to"));
        assertEquals(pictures[0].getAbsolutePath(), mms.getStringExtra("file"));
        assertEquals("Phototrap", mms.getStringExtra("subject"));
        // The Drive upload names this picture and the trap folder.
        driveCall("uploadType=resumable", "\"parents\":[\"trapfolder\"]", pictures[0].getName());

        // one MMS at a time: the next picture waits for "mms sent" to go by MMS
        Thread.sleep(2); // a picture's name is the real time to the millisecond
        // A light frame after the last light one is no change; the dark one after it is, and takes
        // the second picture.
        camera.invokePreviewCallback(light);
        camera.invokePreviewCallback(dark);
        idle(1100);
        assertEquals(2, folder.listFiles().length);
        // That picture is taken but not sent, since the first MMS has not reported "mms sent".
        assertNull(nextStartedService(MmsSender.class));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("mms sent"));
        Thread.sleep(2);
        camera.invokePreviewCallback(dark);
        camera.invokePreviewCallback(light);
        idle(1100);
        assertEquals(3, folder.listFiles().length);
        assertNotNull(nextStartedService(MmsSender.class));
    }

    @Test
    public void memoryControlKeepsTheNewestFilesOnlyWhenConfirmed() throws Exception {
        MainActivity activity = start();
        File folder = MainActivity.photoDirectory;
        // 14 pictures, modified 1,000,000 ms apart, so Preview_0 is the oldest and Preview_13 the
        // newest.
        for (int i = 0; i < 14; i++) file(folder, "Preview_" + i + ".jpg").setLastModified(1000000L * (i + 1));
        CheckBox box = activity.findViewById(R.id.cbxmemcontrol);
        TextView limit = activity.findViewById(R.id.txtmemcontrol);

        box.performClick();
        Dialog picker = MainActivity.getMemoryDialog(activity);
        assertTrue(picker.isShowing());
        ((NumberPicker) picker.findViewById(R.id.npMemory)).setValue(0);
        picker.findViewById(R.id.btn_OK).performClick();
        // Confirms the warning shown after OK; only then does deletion run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Waits for the worker thread that deletes files so the folder can be counted.
        MainActivity.getWorkerThread(activity).join();
        assertEquals(12, prefs.getInt("keepfiles", 0));
        assertTrue(prefs.getBoolean("memoryControl", false));
        assertEquals(View.VISIBLE, limit.getVisibility());
        assertEquals("maximum 12 images", limit.getText().toString());
        List<String> left = Arrays.asList(folder.list());
        assertEquals(12, left.size());
        // Keeping 12 of 14 drops the two oldest.
        assertFalse(left.contains("Preview_0.jpg") || left.contains("Preview_1.jpg"));

        // Unchecking turns memory control off at once, with no dialog.
        box.performClick();
        assertFalse(prefs.getBoolean("memoryControl", true));
        assertEquals(View.GONE, limit.getVisibility());
        // declining the warning, the picker's cancel and cancelling the dialog each leave it off
        box.performClick();
        MainActivity.getMemoryDialog(activity).findViewById(R.id.btn_OK).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(box.isChecked());
        box.performClick();
        MainActivity.getMemoryDialog(activity).findViewById(R.id.btn_cancel).performClick();
        assertFalse(box.isChecked());
        box.performClick();
        MainActivity.getMemoryDialog(activity).cancel();
        idle(0);
        assertFalse(box.isChecked());
        assertEquals(View.GONE, limit.getVisibility());
        assertFalse(prefs.getBoolean("memoryControl", true));
        // None of the three refusals deleted anything more.
        assertEquals(12, folder.list().length);
    }

    @Test
    public void driveMenuAndBroadcastsReachUpdateFlow() throws Exception {
        MainActivity activity = start();
        UpdateFlow.driveHelper = new DriveBackupHelper(server.drive(), app);
        // a Drive item asks for the sign-in, with the app data scope for a backup
        shadowOf(activity).clickMenuItem(R.id.backup);
        // The backup item starts an activity for the result code RC_BACKUP.
        assertEquals(MainActivity.RC_BACKUP, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // A progress update leaves the trap's own foreground notice (no tag, id -99) unchanged.
        UpdateFlow.instance.updateProgressNotification(null, 7);
        assertSame(MainActivity.foregroundNotification, notice(null, -99));
        // the notice's cancel stops the transfers and removes it
        notice("gdrive", 32).actions[0].actionIntent.send();
        idle(0);
        assertNull(notice("gdrive", 32));
        assertTrue(UpdateFlow.instance.cancelled);

        // These two arrive as app-wide broadcasts, unlike the local "fileIsUploadedToGDrive"
        // below.
        app.sendBroadcast(new Intent("importFailed"));
        idle(0);
        assertEquals("Backup or restore failed", title());
        app.sendBroadcast(new Intent("importCompleted"));
        idle(0);
        assertNull(notice("gdrive", 32));
        assertEquals("Settings restored from Google Drive", ShadowToast.getTextOfLatestToast());
        // "upload failed" in place of a file id marks a failed upload.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("fileIsUploadedToGDrive").putExtra("fileId", "upload failed"));
        idle(0);
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
        // a backup upload that fails on a worker thread shows the failure notice
        Thread worker = new Thread(() -> activity.onError(new IOException("refused")));
        worker.start();
        worker.join();
        idle(0);
        assertEquals("Backup or restore failed", title());
    }

    /** Starts signed in with the app data scope, as the sign-in screen leaves it; UpdateFlow's Drive is the fake. */
    MainActivity startSignedIn() {
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.zaa("1", null, "trap@example.com", null, null, null, null, 4102444800L, "1", Set.of(new Scope(DriveScopes.DRIVE_APPDATA))));
        MainActivity activity = start();
        // UpdateFlow's shared instance is replaced after start() so that its Drive service is the
        // fake.
        UpdateFlow.instance = new UpdateFlow(app) {
            @Override
            public Drive createDriveService(Context context, GoogleSignInAccount account, String appName) {
                return server.drive();
            }
        };
        // Failures inside the new UpdateFlow reach the activity, which shows the failure notice.
        UpdateFlow.instance.setErrorListener(activity);
        return activity;
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s, idling the looper each time; the final assert
        // fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aSettingsBackupDeletesTheOldOneOnceUpAndAFailedUploadShowsTheFailure() throws Exception {
        MainActivity activity = startSignedIn();
        // The fake lists one earlier backup file, old1, in the app data folder.
        server.lists.put("'appDataFolder' in parents", "[{\"id\":\"old1\",\"name\":\"old.xml\"}]");
        shadowOf(activity).clickMenuItem(R.id.backup);
        until(() -> "Backed up to Google Drive".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.calls("DELETE").get(0).contains("/files/old1"));
        assertTrue(server.calls("PUT").size() > 1); // every preference file went up first
        assertNull(notice("gdrive", 32));

        server.uploadError = "Forbidden";
        shadowOf(activity).clickMenuItem(R.id.backup);
        until(() -> notice("gdrive", 32) != null && title().equals("Backup or restore failed"));
        // Still just the first backup's DELETE: a failed upload deletes no earlier backup.
        assertEquals(1, server.calls("DELETE").size()); // the old backup stays
    }

    @Test
    public void aSettingsRestoreReplacesTheSettingsAndItsPicturesReachThePhotoFolder() throws Exception {
        // Values the restored file lacks; "phone" vanishing shows the restore replaces the whole
        // file rather than merging.
        prefs.edit().putInt("keepfiles", 100).putString("phone", "555").commit();
        MainActivity activity = startSignedIn();
        // Two files are listed: the default preferences file and one named Cam.xml, restored into
        // the "Cam" preferences.
        server.lists.put("'appDataFolder' in parents", "[{\"id\":\"p\",\"name\":\"" + app.getPackageName() + "_preferences.xml\"},{\"id\":\"c\",\"name\":\"Cam.xml\"}]");
        server.downloads.put("p", "<map><int name=\"keepfiles\" value=\"7\" /><boolean name=\"mms\" value=\"true\" /></map>");
        server.downloads.put("c", "<map><set name=\"mmsid\"><string>5</string><string>6</string></set></map>");
        // The pictures folder is found by name, and its listing holds one picture with the id pic.
        server.lists.put("name='PhototrapBackupPictures'", "[{\"id\":\"pb\"}]");
        server.lists.put("'pb' in parents", "[{\"id\":\"pic\",\"name\":\"Preview_9.jpg\"}]");
        shadowOf(activity).clickMenuItem(R.id.restore);
        File picture = new File(app.getExternalFilesDir("Images"), "Preview_9.jpg");
        until(picture::exists);
        assertEquals("data-pic", DriveBackupHelperTest.read(picture));
        assertEquals(7, prefs.getInt("keepfiles", 0));
        assertTrue(prefs.getBoolean("mms", false));
        assertFalse(prefs.contains("phone"));
        assertEquals(Set.of("5", "6"), app.getSharedPreferences("Cam", Context.MODE_PRIVATE).getStringSet("mmsid", null));
    }

    Notification notice(String tag, int id) {
        // The notification with this tag and id, or null when none is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, id);
    }

    String title() {
        // Reads the title of the Drive transfer notice; callers check that the notice exists
        // first, as at 761.
        return notice("gdrive", 32).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void theCloudConsoleSwitchesModesAndARecreatedTrapAnswersACallOnce() {
        prefs.edit().putString("cloudConsolelogin", "trap@example.com").putString("cloudConsolepwd", "secret").commit();
        MainActivity activity = start();
        // Lets the sign-in with the stored console login finish, so AuthManager.uid is set.
        idle(100);
        assertNotNull(AuthManager.uid);
        // Commands are written to this user's messages node and the screen reacts to each new
        // value.
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference("users").child(AuthManager.uid).child("messages");
        messages.setValue("callermode:video");
        idle(3500);
        assertEquals("stop", MainActivity.currentMode); // the unpaid profile has no remote control
        MainActivity.appConfig.remoteControlAllowed = "true"; // paid, set by the test alone
        messages.setValue("callermode:photo");
        idle(3500);
        assertEquals("photo", MainActivity.currentMode);
        assertTrue(activity.cameraOpen);
        messages.setValue("callermode:stop");
        // A stop also closes the camera.
        idle(100);
        assertEquals("stop", MainActivity.currentMode);
        assertFalse(activity.cameraOpen);
        controller.recreate(); // made again (a turn no longer does it, a new locale does): only the new screen answers a call
        idle(200);
        MainActivity.appConfig.liveVideoAllowed = "true";
        messages.setValue("callerv=0\r\no=offer");
        idle(100);
        // The screen that was replaced loads nothing, while the recreated one loads the live view.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.liveView)).getLastLoadedUrl());
        assertNotNull(shadowOf((WebView) controller.get().findViewById(R.id.liveView)).getLastLoadedUrl());
    }
}
