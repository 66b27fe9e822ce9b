/*
 * Robolectric tests of DriveBackupHelper against FakeDrive, an in-memory Drive server built on the
 * http client's mock transport. The Drive client made by drive() sends every request to
 * buildRequest, which records the decoded call and answers from the lists and downloads maps and
 * the folder and upload counters. Helper methods that return a Task finish on another thread and
 * post their listeners to the main looper, so settle and await poll and idle that looper until the
 * task ends. The tests read the resulting ids from the "gdrivefolders" preferences and the
 * outcomes from the broadcast actions sent. setUp makes a new server and helper and sets the
 * static idle flag, which tests expect to be true again after each operation.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupHelperTest {

    /**
     * A Drive server on the http client's mock transport: a list answers from the first key of lists that its query
     * holds; new folders get ids folder1.., uploads up1..; a download gives downloads' text for its id, else "data-" + id. Calls are kept decoded, each ending in "@" and its thread.
     */
    static class FakeDrive extends MockHttpTransport {
        /**
         * The helper's worker thread adds calls while the test reads them, so the list is
         * synchronized; calls(part) holds its lock while streaming because iterating is not
         * covered by the wrapper.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        final Map<String, String> lists = new HashMap<>();
        final Map<String, String> downloads = new HashMap<>();
        /**
         * When this is set, the step that starts a resumable upload fails with 403 and this text
         * as the error message.
         */
        String uploadError;
        /**
         * When down is set, every request gets a 500 error before any routing, including listings,
         * uploads and deletes.
         */
        boolean down;
        /**
         * The counters grow across a whole test, so ids come out as folder1, folder2, and up1,
         * up2, in the order requests arrive.
         */
        int folders, uploads;

        Drive drive() {
            // The request initializer is null, so requests carry no credentials and go straight to
            // this transport.
            return new Drive.Builder(this, GsonFactory.getDefaultInstance(), null).setApplicationName("test").build();
        }

        List<String> calls(String part) {
            synchronized (calls) {
                return calls.stream().filter(c -> c.contains(part)).collect(Collectors.toList());
            }
        }

        @Override
        public LowLevelHttpRequest buildRequest(String method, String url) {
            return new MockLowLevelHttpRequest(url) {
                @Override
                public LowLevelHttpResponse execute() throws IOException {
                    // Decoding the URL lets tests match query text as the helper wrote it, such as
                    // name = 'Cam 1\'s'.
                    String call = method + " " + URLDecoder.decode(url, "UTF-8");
                    MockLowLevelHttpResponse response = new MockLowLevelHttpResponse().setContentType("application/json");
                    // Bodies of PUT requests, which carry the file bytes, are left out; the thread
                    // name after "@" lets a test tell which thread ran each request.
                    calls.add(call + " " + (call.startsWith("PUT") ? "" : getContentAsString()) + " @" + Thread.currentThread().getName());
                    if (down) return response.setStatusCode(500).setContent("{\"error\":{\"code\":500,\"message\":\"down\"}}");
                    // A resumable upload takes two requests: this first POST gets back a session
                    // address in the Location header, and the PUT that follows sends the bytes and
                    // gets the file id.
                    if (call.contains("uploadType=resumable")) {
                        if (uploadError != null) return response.setStatusCode(403).setContent("{\"error\":{\"code\":403,\"message\":\"" + uploadError + "\"}}");
                        return response.addHeader("Location", "https://www.googleapis.com/upload/drive/v3/session");
                    }
                    if (call.startsWith("PUT")) return response.setContent("{\"id\":\"up" + ++uploads + "\"}");
                    // The id is the path segment after /files/ up to any "?", so
                    // ".../files/abc?alt=media" gives "abc"; it is used only by the download line
                    // below.
                    String id = call.replaceAll(".*/files/([^?]*).*", "$1");
                    // Downloads are GET requests marked alt=media, so this check runs before the
                    // list routing that would answer them with a file listing.
                    if (call.contains("alt=media")) return response.setContentType("text/plain").setContent(downloads.getOrDefault(id, "data-" + id));
                    if (call.startsWith("DELETE")) return response.setStatusCode(204);
                    // Any POST left after the resumable check creates a folder, so uploads do not
                    // use up folder numbers.
                    if (call.startsWith("POST")) return response.setContent("{\"id\":\"folder" + ++folders + "\"}");
                    // HashMap order is not fixed, so each test picks keys that only one query
                    // contains.
                    for (Map.Entry<String, String> list : lists.entrySet()) {
                        if (call.contains(list.getKey())) return response.setContent("{\"files\":" + list.getValue() + "}");
                    }
                    // An unmatched query gets an empty list, which leads the helper to create the
                    // folder it was looking for.
                    return response.setContent("{\"files\":[]}");
                }
            };
        }
    }

    /** Waits for a helper task and runs its listeners, which the task posts to the main looper once it ends. */
    static <T> Task<T> settle(Task<T> task) throws InterruptedException {
        boolean[] heard = new boolean[1];
        task.addOnCompleteListener(done -> heard[0] = true); // posted after the helper's own listeners
        // Polling stops after about 1000 rounds of 10 ms; the task is returned even if it has not
        // finished, and calling getResult on it then throws.
        for (int i = 0; i < 1000 && !heard[0]; i++) {
            Thread.sleep(10);
            // Robolectric's main looper runs posted listeners only when the test idles it, so each
            // round gives them a chance to run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return task;
    }

    static <T> T await(Task<T> task) throws InterruptedException {
        // getResult throws when the task failed, so await suits tasks that must succeed; settle is
        // used where the failure itself is checked.
        return settle(task).getResult();
    }

    static File file(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            // Each file holds its own name as its text, so the files' contents differ.
            writer.write(name);
        }
        return file;
    }

    static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    final Application app = RuntimeEnvironment.getApplication();
    FakeDrive server;
    DriveBackupHelper helper;

    SharedPreferences folders() {
        return app.getSharedPreferences("gdrivefolders", Context.MODE_PRIVATE);
    }

    List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Before
    public void setUp() {
        server = new FakeDrive();
        helper = new DriveBackupHelper(server.drive(), app);
        // idle is static, so it is set here to give every test the same starting state.
        DriveBackupHelper.idle = true;
    }

    @Test
    public void foldersAreFoundOrCreatedAndTheirIdsKept() throws Exception {
        // a missing camera folder is created under its parent, the quote of its name escaped in the query
        assertEquals("folder1", helper.getOrCreateConsoleCameraFolder("p1", "Cam 1's"));
        // The first call is the lookup of the name under its parent; the second is the POST that
        // creates it because the list was empty.
        assertTrue(server.calls.get(0).contains("name = 'Cam 1\\'s'") && server.calls.get(0).contains("'p1' in parents"));
        assertTrue(server.calls.get(1).startsWith("POST") && server.calls.get(1).contains("\"parents\":[\"p1\"]"));
        // a found one is used, and its id recorded once however often it is looked up
        server.lists.put("Cam 2", "[{\"id\":\"c2\",\"name\":\"Cam 2\"}]");
        assertEquals("c2", helper.getOrCreateConsoleCameraFolder("p1", "Cam 2"));
        assertEquals("c2", helper.getOrCreateConsoleCameraFolder("p1", "Cam 2"));
        // Ids are stored each followed by a semicolon; c2 is listed once although it was looked up
        // twice.
        assertEquals("folder1;c2;", folders().getString("consoleCameraFolderIds", ""));
        assertTrue(DriveBackupHelper.idle);

        // the picture backup folder records the pictures it already holds: the old ones to delete later
        server.lists.put("name='PhototrapBackupPictures'", "[{\"id\":\"pb\"}]");
        server.lists.put("'pb' in parents", "[{\"id\":\"old1\"},{\"id\":\"old2\"}]");
        assertEquals("pb", helper.getOrCreatePictureBackupFolder());
        assertEquals("pb", folders().getString("backupPictureFolderId", ""));
        assertEquals("old1;old2;", folders().getString("oldBackupPicturesIds", ""));
        // The two recorded pictures are deleted one request each, and the list of old ids is then
        // cleared.
        assertEquals("", await(helper.deleteOldBackupPictures()));
        assertEquals(2, server.calls("DELETE").size());
        assertEquals("", folders().getString("oldBackupPicturesIds", "x"));
        assertTrue(broadcasts().contains("oldPicturesDeleted"));

        // the console folder lives in the app data folder; erasing the pictures folder empties its camera folders
        assertEquals("folder2", helper.getOrCreateConsoleFolder());
        // The POST at index 1 follows the creation of folder1, which is why this one is numbered
        // folder2.
        assertTrue(server.calls("POST").get(1).contains("\"parents\":[\"appDataFolder\"]"));
        assertEquals("folder2", folders().getString("consoleMainFolderId", ""));
        server.lists.put("name='ConsoleBackupPictures'", "[{\"id\":\"cb\",\"name\":\"ConsoleBackupPictures\"}]");
        server.lists.put("'cb' in parents", "[{\"id\":\"camA\",\"name\":\"A\"}]");
        server.lists.put("'camA' in parents", "[{\"id\":\"picA\"}]");
        // Passing true erases the contents: the picture picA is deleted before its folder camA,
        // after the two earlier deletes at indexes 0 and 1.
        assertEquals("cb", helper.getOrCreateConsoleBackupPicturesFolder("folder2", true));
        List<String> deletes = server.calls("DELETE");
        assertTrue(deletes.get(2).contains("/files/picA") && deletes.get(3).contains("/files/camA"));

        // a failing server gives no id and reports importFailed
        server.down = true;
        // With the server down, the lookup fails and the empty string is returned in place of an
        // id.
        assertEquals("", helper.getOrCreateConsoleFolder());
        assertTrue(broadcasts().contains("importFailed"));
        assertTrue(DriveBackupHelper.idle);
    }

    @Test
    public void uploadsAnswerWhatTheFileIs() throws Exception {
        File dir = new File(app.getFilesDir(), "Images");
        // Each pair is a file name and the expected result; every upload's PUT bumps the counter,
        // so the first three take up1 to up3 even though they answer by kind, Preview and Car
        // answer up4 and up5, and Other (up6) answers "0".
        String[][] expected = {{"RequestVideo_1.mp4", "smsVideo"}, {"Request_1.jpg", "smsPicture"}, {"Lapse_1.jpg", "lapse"},
                {"Preview_1.jpg", "up4"}, {"Car_1.mp4", "up5"}, {"Other_1.jpg", "0"}};
        for (String[] upload : expected) {
            // The file name is passed as the assertion message so a failure shows which upload
            // went wrong.
            assertEquals(upload[0], upload[1], await(helper.uploadFileToDrive(Collections.singletonList("trap"), file(dir, upload[0]).getPath())));
        }
        assertTrue(server.calls("uploadType=resumable").get(0).contains("\"parents\":[\"trap\"]"));

        // an upload into the backup folder records its picture id
        app.getSharedPreferences("gdrivearchivefolders", Context.MODE_PRIVATE).edit().putString("BackupFolder", "bf").commit();
        await(helper.uploadFileToDrive(Collections.singletonList("bf"), file(dir, "Other_2.jpg").getPath()));
        // The seventh upload lands in the folder stored as BackupFolder, so its id up7 is
        // recorded.
        assertEquals("up7;", folders().getString("backupPicturesIds", ""));

        server.uploadError = "The user's Drive storage quota has been exceeded.";
        // A 403 whose message reports the storage quota maps to "upload failed quota"; any other
        // 403 maps to plain "upload failed", and neither reaches a PUT.
        assertEquals("upload failed quota", await(helper.uploadFileToDrive(Collections.singletonList("trap"), file(dir, "Preview_2.jpg").getPath())));
        server.uploadError = "Forbidden";
        assertEquals("upload failed", await(helper.uploadFileToDrive(Collections.singletonList("trap"), file(dir, "Preview_3.jpg").getPath())));
        // a backup upload reports its result to the app
        server.uploadError = null;
        assertEquals("up8", await(helper.uploadBackupFile(file(dir, "settings.xml").getPath())));
        // Index 9 is the tenth resumable start: six, then Other_2, then the two failed ones, then
        // settings.xml, and it goes to the app data folder.
        assertTrue(server.calls("uploadType=resumable").get(9).contains("\"parents\":[\"appDataFolder\"]"));
        assertTrue(broadcasts().contains("backupFileUploaded"));
        // a failed upload keeps the executor: the upload queued behind it and the next one share its single thread
        Task<String> lost = helper.uploadBackupFile(new File(dir, "missing.xml").getPath());
        Task<String> queued = helper.uploadBackupFile(file(dir, "cams.xml").getPath());
        assertFalse(settle(lost).isSuccessful());
        await(queued);
        await(helper.uploadBackupFile(file(dir, "more.xml").getPath()));
        // Cutting everything up to "@" leaves the thread name, so a single distinct value means
        // every PUT in this test ran on the same thread.
        assertEquals(1, server.calls("PUT").stream().map(c -> c.replaceAll(".*@", "")).distinct().count());
    }

    @Test
    public void syncsDownloadOnImportAndRecordIdsOnExport() throws Exception {
        // The listings are keyed by parent: two backup files in the app data folder, a console
        // file, a loose picture and a camera folder holding a picture.
        server.lists.put("'appDataFolder' in parents", "[{\"id\":\"a\",\"name\":\"prefs.xml\"},{\"id\":\"b\",\"name\":\"cams.xml\"}]");
        server.lists.put("'console' in parents", "[{\"id\":\"c\",\"name\":\"Cam.xml\"}]");
        server.lists.put("'pics' in parents", "[{\"id\":\"p\",\"name\":\"Preview_1.jpg\"}]");
        server.lists.put("and'tree' in parents", "[{\"id\":\"d\",\"name\":\"Cam 1\"}]");
        server.lists.put("'d' in parents", "[{\"id\":\"e\",\"name\":\"Preview_2.jpg\"}]");
        String backup = app.getApplicationInfo().dataDir + "/Backup/";

        // export direction: the ids of what the backup holds are kept for the delete-old step, nothing is downloaded
        assertEquals("2", await(helper.syncPictureBackupFiles(true)));
        assertEquals("a;b;", folders().getString("backupfilesids", ""));
        assertEquals("1", await(helper.syncConsoleFiles("console", true)));
        assertEquals("c;", folders().getString("backupConsoleFilesIds", ""));
        assertTrue(server.calls("alt=media").isEmpty());
        // Both recorded backup files are deleted and their id list is cleared.
        await(helper.deleteOldBackupFiles());
        assertEquals(2, server.calls("DELETE").size());
        assertEquals("", folders().getString("backupfilesids", "x"));
        // The console file c becomes the third delete, after a and b, and the count "1" is
        // returned.
        assertEquals("1", await(helper.deleteOldConsoleFiles()));
        assertTrue(server.calls("DELETE").get(2).contains("/files/c"));
        assertTrue(broadcasts().contains("oldFilesDeleted"));
        assertTrue(DriveBackupHelper.idle);

        // import direction: the files come down into dataDir/Backup, the pictures replace Backup/Images
        assertEquals("2", await(helper.syncPictureBackupFiles(false)));
        assertEquals("data-a", read(new File(backup, "prefs.xml")));
        assertTrue(new File(backup, "cams.xml").exists());
        assertTrue(broadcasts().contains("importCompleted"));
        // A file placed in Backup/Images beforehand shows that the picture import removes what was
        // there.
        File stale = file(new File(backup, "Images"), "stale.jpg");
        assertEquals("1", await(helper.syncPictureFiles("pics", false)));
        assertFalse(stale.exists());
        assertEquals("data-p", read(new File(backup, "Images/Preview_1.jpg")));
        assertEquals(0, UpdateFlow.transferredCount);
        assertTrue(broadcasts().contains("importPicturesCompleted"));
        // The camera folder d named "Cam 1" becomes a subfolder of Images; Preview_1.jpg from the
        // last step is gone, so this sync also replaces Images.
        assertEquals("1", await(helper.syncPictureFolders("tree", false)));
        assertTrue(new File(backup, "Images/Cam 1/Preview_2.jpg").exists());
        assertFalse(new File(backup, "Images/Preview_1.jpg").exists());

        // a failed listing fails the sync and reports importFailed, not its completion
        server.down = true;
        Task<String> failed = settle(helper.syncConsoleFiles("console", false));
        // settle is used rather than await because the failed task would throw from getResult.
        assertFalse(failed.isSuccessful());
        assertFalse(settle(helper.syncPictureFiles("pics", false)).isSuccessful());
        assertTrue(broadcasts().contains("importFailed"));
        // The completion counts are unchanged from before the outage: importCompleted once, from
        // the picture backup sync, and importPicturesCompleted twice, from the two picture syncs.
        assertEquals(1, Collections.frequency(broadcasts(), "importCompleted"));
        assertEquals(2, Collections.frequency(broadcasts(), "importPicturesCompleted"));
        assertTrue(DriveBackupHelper.idle);
    }
}
