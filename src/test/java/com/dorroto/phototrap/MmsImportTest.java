/*
 * Robolectric tests drive the MMS import activity updatedbWithMMS against canned content-provider
 * cursors, a temporary photo folder and stubbed disk stats. They check its result code, its toast,
 * the saved pictures, the remembered message ids and the trimming of old files. setUp points the
 * "photoDirConsole" preference at the temporary folder and gives camera "cam1" a phone number,
 * inbox() installs the message cursors and part streams, and run() starts the activity and waits
 * for it. The tests share one application, so a stage that runs the activity again installs its
 * cursors again first.
 */
package com.dorroto.phototrap;

import static com.dorroto.phototrap.ImapImportTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.QueuedWork;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** MMS import (updatedbWithMMS) from the rows of content://mms/ that ShadowContentResolver serves. */
@RunWith(RobolectricTestRunner.class)
public class MmsImportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File camDir;
    /**
     * Kept so the test can read the selection arguments the import passed when it queried the part
     * table.
     */
    private RoboCursor parts;
    /**
     * The stream suppliers in inbox() append each part id here when its stream is opened, so the
     * list shows which parts were read and in what order.
     */
    private final List<String> opened = new ArrayList<>();

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File photos = tmp.newFolder("photos");
        camDir = new File(photos, "cam1");
        camDir.mkdirs();
        // Reports plenty of free blocks for the photo folder so that space is not low; the trim
        // test later registers small numbers.
        ShadowStatFs.registerStats(photos, 100000, 100000, 100000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photoDirConsole", photos.getPath()).apply();
        // This number matches one of message 5's addresses, which is what makes message 5 count as
        // coming from the camera.
        app.getSharedPreferences("cam1", 0).edit().putString("phone", "+555").apply();
    }

    /**
     * Each Object[] is one row, with values in the same order as the column names.
     */
    private static RoboCursor rows(List<String> columns, Object[]... rows) {
        RoboCursor c = new RoboCursor();
        c.setColumnNames(columns);
        c.setResults(rows);
        return c;
    }

    /** Message 5 comes from the camera with two pictures (after the SMIL part), message 6 from someone else. */
    private void inbox() {
        ShadowContentResolver r = shadowOf(app.getContentResolver());
        r.setCursor(Uri.parse("content://mms/"), rows(List.of("_id", "date"),
                new Object[]{"5", "1700000000"}, new Object[]{"6", "1700000100"}));
        // The camera's number is the second address row of message 5, so matching must look past
        // the first row.
        r.setCursor(Uri.parse("content://mms/5/addr"), rows(List.of("address"), new Object[]{"+100"}, new Object[]{"+555"}));
        r.setCursor(Uri.parse("content://mms/6/addr"), rows(List.of("address"), new Object[]{"+999"}));
        // Part 50 is a SMIL part with a null _data and is listed before the two JPEG parts.
        parts = rows(List.of("_id", "ct", "_data"), new Object[]{"50", "application/smil", null},
                new Object[]{"51", "image/jpeg", "/parts/51"}, new Object[]{"52", "image/jpeg", "/parts/52"});
        r.setCursor(Uri.parse("content://mms/part"), parts);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any decodable image bytes serve here: a 4x4 PNG is served for both parts under the JPEG
        // content type.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String part : new String[]{"51", "52"}) {
            // Each open of a part's stream logs the part id and returns a fresh stream over the
            // same bytes.
            r.registerInputStreamSupplier(Uri.parse("content://mms/part/" + part), () -> {
                opened.add(part);
                return new ByteArrayInputStream(png.toByteArray());
            });
        }
    }

    private ActivityController<updatedbWithMMS> run(boolean newCam) {
        ActivityController<updatedbWithMMS> c = Robolectric.buildActivity(updatedbWithMMS.class,
                new Intent(app, updatedbWithMMS.class).putExtra("camname", "cam1").putExtra("newcam", newCam)).setup();
        // Polls until the activity is finishing or has started another activity, such as the
        // permission request, so assertions never run while the import is still going.
        await(() -> c.get().isFinishing() || shadowOf(app).peekNextStartedActivity() != null);
        return c;
    }

    /**
     * File.list() gives no fixed order, so the names are sorted for stable comparisons.
     */
    private String[] files() {
        String[] names = camDir.list();
        Arrays.sort(names);
        return names;
    }

    @Test public void importsFirstPictureOfCameraMessagesAndRemembersIds() throws Exception {
        inbox();
        ActivityController<updatedbWithMMS> c = run(false);
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals("1 MMS found", ShadowToast.getTextOfLatestToast());
        // Parts are expected to be queried only for message 5, with its id as the selection
        // argument.
        assertArrayEquals(new String[]{"5"}, parts.selectionArgs);
        assertEquals(List.of("51"), opened); // the first picture part, by its own id
        assertEquals(1, files().length);
        // 1700000000 read as seconds is 14 Nov 2023 22:13 UTC, so the day may be the 14th or 15th
        // depending on the local timezone; read as milliseconds it would fall in January 1970 and
        // fail the pattern.
        assertTrue(files()[0].matches("MMS_5_\\d\\d-\\d\\d_1[45]-11-2023\\.jpg")); // the date column holds seconds
        // Message 6 came from another number, yet its id is stored too, so it is not scanned
        // again.
        assertEquals(Set.of("5", "6"), app.getSharedPreferences("cam1", 0).getStringSet("mmsid", null));
        // no keepFilesNumber set: no limit, the trim after the import keeps the picture
        c.destroy();
        // Gives any work started when the activity is destroyed time to finish before the files
        // are counted again.
        Thread.sleep(300);
        assertEquals(1, files().length);

        inbox();
        c = run(false);
        // Both ids are already stored, so nothing new is found and the result is cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        assertEquals("0 MMS found", ShadowToast.getTextOfLatestToast());

        // a new camera scans every message again
        inbox();
        // With newcam set, the stored ids are expected to be ignored and message 5 imported again.
        c = run(true);
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals("1 MMS found", ShadowToast.getTextOfLatestToast());

        // a later message's id reaches the file, not only the set in memory
        ShadowContentResolver r = shadowOf(app.getContentResolver());
        // Message 7 has no address rows, so it brings no picture, but its id is still expected to
        // be stored.
        r.setCursor(Uri.parse("content://mms/"), rows(List.of("_id", "date"), new Object[]{"7", "1700000200"}));
        r.setCursor(Uri.parse("content://mms/7/addr"), rows(List.of("address")));
        run(false);
        // apply() writes asynchronously; waitToFinish flushes pending writes so the XML file on
        // disk holds the saved set.
        QueuedWork.waitToFinish();
        assertTrue(Files.readString(new File(app.getDataDir(), "shared_prefs/cam1.xml").toPath()).contains(">7<"));
    }

    @Test public void unreadableMessagesAskForTheSmsPermission() {
        updatedbWithMMS a = run(false).get();
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PermissionDialog.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(999, ask.requestCode);

        // Robolectric only records started activities, so the dialog activity is built here by
        // hand from the recorded intent.
        Robolectric.buildActivity(PermissionDialog.class, ask.intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.readsmspermission), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.grantpermission), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Handing a cancelled result back to the import activity is expected to make it finish.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test public void trimKeepsNewestFilesAndDropsOneOnLowSpace() throws Exception {
        for (int i = 1; i <= 4; i++) {
            // Four empty files whose modification times are 1,000,000 ms apart, with f4 the
            // newest.
            File f = new File(camDir, "f" + i + ".jpg");
            f.createNewFile();
            f.setLastModified(1000000L * i);
        }
        // A limit of 2 over 4 files should delete the two oldest, f1 and f2.
        app.getSharedPreferences("cam1", 0).edit().putInt("keepFilesNumber", 2).apply();
        // An empty inbox, so the only effect of the run is the trim.
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://mms/"), rows(List.of("_id", "date")));
        run(false).destroy();
        await(() -> files().length == 2);
        assertArrayEquals(new String[]{"f3.jpg", "f4.jpg"}, files());

        app.getSharedPreferences("cam1", 0).edit().putInt("keepFilesNumber", 0).apply();
        // Free space drops to 10 of 100 blocks; with no count limit, the low space should remove
        // the oldest remaining file, f3.
        ShadowStatFs.registerStats(camDir.getParentFile(), 100, 10, 10);
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://mms/"), rows(List.of("_id", "date")));
        run(false).destroy();
        await(() -> files().length == 1);
        assertArrayEquals(new String[]{"f4.jpg"}, files());
    }

    @Test public void backAsksBeforeStoppingTheImport() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        // moveToLast blocks for 20 seconds to keep the import busy while back is pressed, and the
        // latch signals that reading has begun; an interrupt ends the wait early and the cursor
        // reports no rows.
        RoboCursor slow = new RoboCursor() {
            @Override public boolean moveToLast() {
                reading.countDown();
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    // cancelled
                }
                return false;
            }
        };
        slow.setColumnNames(List.of("_id", "date"));
        slow.setResults(new Object[0][]);
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://mms/"), slow);
        updatedbWithMMS a = Robolectric.buildActivity(updatedbWithMMS.class,
                new Intent(app, updatedbWithMMS.class).putExtra("camname", "cam1")).setup().get();
        // Waits until the import is inside the cursor read, so back is pressed while the import is
        // really running.
        reading.await();

        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.mmswarning), shadowOf(ask).getMessage().toString());
        // The negative answer should leave the import running; the main looper is idled so posted
        // work runs before isFinishing is checked.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer should stop the import and finish the activity, with no count toast
        // since the import never completed.
        await(a::isFinishing);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
