/*
 * Tests UpdateFlow against the fake Drive from DriveBackupHelperTest. setUp resets the static
 * state that UpdateFlow, DriveBackupHelper and MainActivity share, so each test starts from a
 * fresh flow and helper. Uploads finish asynchronously, so uploads() polls the fake's recorded
 * calls before the assertions run. One test checks the notice each progress message posts, and the
 * other checks which files each export hands to Drive and into which folder.
 */
package com.dorroto.phototrap;

import static com.dorroto.phototrap.DriveBackupHelperTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    final Application app = RuntimeEnvironment.getApplication();
    DriveBackupHelperTest.FakeDrive server;
    UpdateFlow flow;

    @Before
    public void setUp() {
        server = new DriveBackupHelperTest.FakeDrive();
        // The static instance is the same object as the field, so code that goes through
        // UpdateFlow.instance acts on this test's flow.
        flow = UpdateFlow.instance = new UpdateFlow(app);
        UpdateFlow.driveHelper = new DriveBackupHelper(server.drive(), app);
        DriveBackupHelper.idle = true;
        MainActivity.photoDirectory = null;
        MainActivity.photoDocumentFolder = null;
    }

    /** Waits until the fake Drive has taken n uploads and gives the uploads' metadata. */
    List<String> uploads(int n) throws InterruptedException {
        for (int i = 0; i < 1000 && server.calls("PUT").size() < n; i++) Thread.sleep(10);
        Thread.sleep(100);
        // Runs the work the uploads posted to the main looper, such as notice updates.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, server.calls("PUT").size());
        // Counts are cumulative over the whole test, and these session starts carry each file's
        // JSON metadata (name, parents), which the callers parse.
        return server.calls("uploadType=resumable");
    }

    @Test
    public void eachMessageShowsItsNoticeAndCancelRemovesIt() {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", null, "trap@example.com", null, null, null, null, 4102444800L, "1", new HashSet<>());
        // Stores the account as a sign-in would, so notices can show its address.
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);  // what a sign-in stores
        MainActivity.foregroundNotification = new NotificationCompat.Builder(app, "trap").setSmallIcon(R.drawable.notifyicon2).build();
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        // message, number, title, text (null: not checked), actions
        Object[][] cases = {
                {null, 5, "Uploading to Google Drive", "5 s left", 1},
                {"export", 0, "Backing up", "trap@example.com", 1},
                {"exportpictures", -1, "Backing up files", "Finishing", 1},
                {"import", 0, "Importing", null, 1},
                {"importpictures", 3, "Importing pictures", "3 s left", 1},
                {"uploadfailedquota", 0, "Upload failed", "Google Drive of trap@example.com is full", 0},
                {"Backup failed", 0, "Backup or restore failed", "", 0},
                {"Pictures restored", 0, "Backup or restore failed", "Pictures restored", 0}};
        // Each case goes through updateProgressNotification and is read back under tag "gdrive",
        // id 32; for example, null with 5 gives "Uploading to Google Drive", "5 s left" and one
        // action, and -1 gives "Finishing".
        for (Object[] c : cases) {
            flow.updateProgressNotification((String) c[0], (Integer) c[1]);
            Notification notice = notices.getNotification("gdrive", 32);
            assertEquals(c[2], notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            if (c[3] != null) assertEquals(c[3], notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(c[4], notice.actions == null ? 0 : notice.actions.length);
            assertSame(MainActivity.foregroundNotification, notices.getNotification(-99));
        }
        // Cancelling removes both the progress notice and the foreground notice.
        flow.cancelNotification();
        assertNull(notices.getNotification("gdrive", 32));
        assertNull(notices.getNotification(-99));
    }

    @Test
    public void exportsHandOnEveryFileOfThePhotoAndConsoleFolders() throws Exception {
        File photos = new File(app.getFilesDir(), "Images");
        file(photos, "Preview_1.jpg");
        file(photos, "Car_1.mp4");
        // The empty subfolder adds no upload: only two are expected.
        new File(photos, "sub").mkdirs();
        MainActivity.photoDirectory = photos;
        flow.cancelTransfers(); // an earlier cancel does not stop the next export
        flow.exportPictures();
        List<String> uploads = uploads(2);
        Set<String> names = new TreeSet<>();
        for (String upload : uploads) {
            // the picture backup folder is made first and takes every picture
            assertTrue(upload, upload.contains("\"parents\":[\"folder1\"]"));
            // Keeps only the file name from the metadata JSON, and the TreeSet sorts the names, so
            // the upload order doesn't matter.
            names.add(upload.replaceAll(".*\"name\":\"([^\"]*)\".*", "$1"));
        }
        assertEquals("[Car_1.mp4, Preview_1.jpg]", names.toString());
        assertEquals(2, UpdateFlow.transferredCount);

        // a document tree photo folder goes through the uri upload
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photoDir", "content://tree").commit();
        MainActivity.photoDocumentFolder = DocumentFile.fromFile(photos);
        flow.exportPictures();
        // Two more uploads, four in all; the first new one carries a mimeType and goes to folder2,
        // not the folder1 of the first round.
        uploads = uploads(4);
        assertTrue(uploads.get(2).contains("mimeType") && uploads.get(2).contains("\"parents\":[\"folder2\"]"));

        // each camera folder of the console gets its own Drive folder under the console's pictures folder
        File console = new File(app.getFilesDir(), "Console");
        file(new File(console, "Cam 1"), "Preview_2.jpg");
        // The loose file outside any camera folder gets no upload: only one more, five in all.
        file(console, "loose.txt");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photoDirConsole", console.getPath()).commit();
        flow.cancelTransfers();
        flow.exportConsolePictures();
        uploads = uploads(5);
        // The Cam 1 folder is looked up under folder4, and its picture goes into folder5.
        assertTrue(server.calls("name = 'Cam 1'").get(0).contains("'folder4' in parents"));
        assertTrue(uploads.get(4).contains("\"name\":\"Preview_2.jpg\"") && uploads.get(4).contains("\"parents\":[\"folder5\"]"));
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("gdrive", 32);
        assertEquals("Backing up files", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
