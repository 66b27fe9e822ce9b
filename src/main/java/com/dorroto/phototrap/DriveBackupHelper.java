/*
 * Backs up and restores app data through Drive's appDataFolder space, and uploads pictures, videos
 * and backup files to Drive. The folder helpers that return a plain String run their requests on
 * the calling thread and save the ids they find or create in the gdrivefolders shared preferences.
 * Each Task-returning method queues its work on one single-thread executor, so requests run one at
 * a time, and most of them report results as broadcast intents. Update-mode syncs and
 * getOrCreatePictureBackupFolder save file ids that the deleteOld methods later delete and clear.
 * stopBackupExecutor halts the queue, and a listener or the next call builds a new executor.
 */
package com.dorroto.phototrap;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.content.Context.MODE_PRIVATE;

/**
 * Task listeners here are added without an executor, so they run on the main thread, while each
 * call body runs on the executor thread; both sides read the executor field, and the listeners may
 * replace it.
 */
public class DriveBackupHelper {

    private final Drive driveService;
    Context appContext;
    /**
     * Static, so every instance shares it: a sync call body sets it false when it starts, and its
     * listeners, like the String folder helpers, set it true when they finish, fail or are
     * stopped.
     */
    static boolean idle = true;
    private ErrorListener errorListener;
    /**
     * Set on the first UserRecoverableAuthIOException so the error listener hears of it once; a
     * later successful create in any of the four upload methods that check it clears it again.
     */
    private boolean authNeeded;
    /**
     * Media of the most recent file upload; each upload call sets it just before its own create
     * request, so its value only matters inside that call.
     */
    private FileContent pendingContent;
    /**
     * Not final: a method or listener replaces it with a new single-thread executor whenever it
     * finds it shut down or terminated, such as after stopBackupExecutor.
     */
    private ExecutorService executor;

    /**
     * Returns the name to upload a picture under, or null when the resolver returns no cursor or
     * the document query yields no row.
     */
    private String getDisplayName(Uri uri){
        String displayName = null;
        // For a document URI the provider is asked for the name; any other URI takes the name from
        // its path.
        if(DocumentsContract.isDocumentUri(appContext, uri)) {
            Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try{
                    if(cursor.moveToFirst()) {
                        // Only the first row is read; the literal is the column that
                        // OpenableColumns.DISPLAY_NAME names.
                        displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
                    }
                }
                finally {
                    // Closed in finally so the cursor is released even when reading the column
                    // throws.
                    cursor.close();
                }
            }
        }
        else
            displayName = uri.getLastPathSegment();

        return displayName;
    }
    
    /**
     * Starts with one worker thread, and the work of every Task-returning method runs on it in
     * turn until it is shut down.
     */
    public DriveBackupHelper(Drive driveService, Context appContext) {
        this.driveService = driveService;
        executor = Executors.newSingleThreadExecutor();
        this.appContext = appContext;
    }

    /**
     * Must be set before any backup or picture upload can hit an authorisation error, since those
     * paths call the listener without a null check.
     */
    void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Called on the executor thread, not the main thread, with the UserRecoverableAuthIOException
     * of the first failed upload in a row.
     */
    public interface ErrorListener {
        void onError(final Exception exception);
    }
    

    /**
     * Finds the folder named folderNameSub inside parentFolder in appDataFolder, creating it if
     * absent, and returns its id; on any error it broadcasts importFailed and returns an empty
     * string. Its Drive requests run on the calling thread, so it belongs on a background thread.
     */
    String getOrCreateConsoleCameraFolder(final String parentFolder, final String folderNameSub) {
        try {

            // Backslashes are doubled and single quotes escaped, so a name such as Cam's becomes
            // Cam\'s inside the quoted query literal; parentFolder is inserted as is.
            FileList searchResult = driveService.files().list()
                    .setSpaces("appDataFolder")
                    .setQ("name = '" + folderNameSub.replace("\\", "\\\\").replace("'", "\\'") + "' and mimeType = 'application/vnd.google-apps.folder' and '" + parentFolder + "' in parents")
                    .setFields("files(id, name)")
                    .execute();
            // With no match a folder is created; when several match, the first listed one is used
            // below.
            if (searchResult.getFiles().isEmpty()) {
                File metadata = new File();
                metadata.setName(folderNameSub);
                metadata.setMimeType("application/vnd.google-apps.folder");
                metadata.setParents(Collections.singletonList(parentFolder));
                final File newFolder = driveService.files().create(metadata)
                        .setFields("id")
                        .execute();
                Log.d("4444", "backup consoleCameraFolderId: " + newFolder.getId());
                // Ids are kept as one string, each followed by a semicolon, for example a;b; after
                // two folders; a new folder's id is always appended.
                String folders = appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).getString("consoleCameraFolderIds", "");
                folders += newFolder.getId() + ";";
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("consoleCameraFolderIds", folders).apply();

                // Each exit resets the static idle flag, whether or not a sync had set it false.
                idle = true;
                return newFolder.getId();
            } else {
                Log.d("4444", "backup ConsoleCameraFolder already exists " + searchResult.getFiles().get(0).getId());
                String folders = appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).getString("consoleCameraFolderIds", "");
                // An existing folder's id is appended only when the stored string does not already
                // contain it, so repeated calls add it once.
                if (!folders.contains(searchResult.getFiles().get(0).getId())) {
                    folders += searchResult.getFiles().get(0).getId() + ";";
                    appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("consoleCameraFolderIds", folders).apply();
                }
                idle = true;
                return searchResult.getFiles().get(0).getId();
            }

        } catch (Exception e) {
            // Every error, a failed listing included, ends here with the global importFailed
            // broadcast, and callers must treat the empty id as failure.
            idle = true;
            appContext.sendBroadcast(new Intent("importFailed"));
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the id of a folder named Console anywhere in appDataFolder, creating one at its root
     * if none exists, and saves the id as consoleMainFolderId. It runs on the calling thread and,
     * on error, broadcasts importFailed and returns an empty string.
     */
    String getOrCreateConsoleFolder() {
        try {

            // The search has no parent condition, so a Console folder at any depth of
            // appDataFolder matches.
            FileList searchResult = driveService.files().list()
                    .setSpaces("appDataFolder")
                    .setQ("mimeType='application/vnd.google-apps.folder' and name='Console'")
                    .setFields("files(id)")
                    .execute();
            if (searchResult.getFiles().isEmpty()) {
                File metadata = new File();
                metadata.setName("Console");
                metadata.setMimeType("application/vnd.google-apps.folder");
                // appDataFolder as the parent id puts the folder at the root of the app's hidden
                // Drive space.
                metadata.setParents(Collections.singletonList("appDataFolder"));
                final File newFolder = driveService.files().create(metadata)
                        .setFields("id")
                        .execute();
                Log.d("4444", "backup console mainFolder created folderId: " + newFolder.getId());
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("consoleMainFolderId", newFolder.getId()).apply();
                idle = true;
                return newFolder.getId();
            } else {
                Log.d("4444", "backup console mainFolder already exists " + searchResult.getFiles().get(0).getId());
                // The preference is rewritten on both branches, so it holds the id this call
                // returns.
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("consoleMainFolderId", searchResult.getFiles().get(0).getId()).apply();
                idle = true;
                return searchResult.getFiles().get(0).getId();
            }

        } catch (Exception e) {
            idle = true;
            appContext.sendBroadcast(new Intent("importFailed"));
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the id of ConsoleBackupPictures under parentFolder, creating it if missing, and
     * saves it as consoleBackupPictureFolderId. With erase, an existing folder is emptied first; a
     * newly created one needs no cleaning.
     */
    String getOrCreateConsoleBackupPicturesFolder(final String parentFolder, boolean erase) {
        try {

            FileList searchResult = driveService.files().list()
                    .setSpaces("appDataFolder")
                    .setQ("mimeType='application/vnd.google-apps.folder' and name='ConsoleBackupPictures' and '" + parentFolder + "' in parents")
                    .setFields("files(id, name)")
                    .execute();
            if (searchResult.getFiles().isEmpty()) {
                File metadata = new File();
                metadata.setName("ConsoleBackupPictures");
                metadata.setMimeType("application/vnd.google-apps.folder");
                metadata.setParents(Collections.singletonList(parentFolder));

                final File newFolder = driveService.files().create(metadata)
                        .setFields("id")
                        .execute();
                Log.d("4444", "console backup created pictureFolderId: " + newFolder.getId());
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("consoleBackupPictureFolderId", newFolder.getId()).apply();
                idle = true;
                return newFolder.getId();
            } else {
                Log.d("4444", "backup ConsoleBackupPictures folder already exists " + searchResult.getFiles().get(0).getId());
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("consoleBackupPictureFolderId", searchResult.getFiles().get(0).getId()).apply();

                // Erasing goes two levels deep: each child of the folder is treated as a camera
                // folder whose own children are deleted before it.
                if (erase) {
                    // delete all the files in all subfolders
                    FileList camFolders = driveService.files().list()
                            .setSpaces("appDataFolder")
                            .setQ("'" + searchResult.getFiles().get(0).getId() + "' in parents")
                            .setFields("files(id, name)")
                            .execute();

                    // A child that is not a folder lists no children of its own and is simply
                    // deleted.
                    for (final File camFolder : camFolders.getFiles()) {
                        Log.d("4444", "backup cleaning camFolder " + camFolder.getName());

                        FileList pictureFiles = driveService.files().list()
                                .setSpaces("appDataFolder")
                                .setQ("'" + camFolder.getId() + "' in parents")
                                .setFields("files(id)")
                                .execute();
                        for (final File pictureFile : pictureFiles.getFiles()) {
                            Log.d("4444", "backup cleaning camFolder deleting file " + pictureFile.getName());
                            driveService.files().delete(pictureFile.getId()).execute();
                        }

                        // Only the camera folders are deleted, so the pictures folder itself stays
                        // in place for the id returned below.
                        driveService.files().delete(camFolder.getId()).execute();
                    }
                }
                idle = true;
                return searchResult.getFiles().get(0).getId();
            }

        } catch (Exception e) {
            // A failure partway through erasing keeps the deletions already made and still returns
            // an empty string.
            idle = true;
            appContext.sendBroadcast(new Intent("importFailed"));
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Lists the console camera folder's children except the ConsoleBackupPictures subfolder. With
     * ifUpdate false they are downloaded into dataDir/Backup/ and importCompleted is broadcast;
     * with ifUpdate true only their ids are saved under backupConsoleFilesIds for
     * deleteOldConsoleFiles. The result is the number of files listed.
     */
    public Task<String> syncConsoleFiles(final String consoleCameraFolderId, final boolean ifUpdate) {
        // A shut-down executor is replaced before submitting, because a call queued on it would be
        // rejected.
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
            idle = true;
        }

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {
                // Set on the worker thread when the task starts, not at submission, so a sync
                // still waiting in the queue does not mark the helper busy.
                idle = false;
                // The negated test drops just the ConsoleBackupPictures folder from the listing,
                // so the returned count covers every other child.
                FileList searchResult = driveService.files().list()
                        .setSpaces("appDataFolder")
                        .setQ("not (name = 'ConsoleBackupPictures' and mimeType = 'application/vnd.google-apps.folder') and '" + consoleCameraFolderId + "' in parents")
                        .setFields("nextPageToken, files(id, name)")
                        .execute();
                if (!ifUpdate) {
                    // Files land flat in dataDir/Backup/ under their Drive names, and
                    // FileOutputStream overwrites an existing file of the same name.
                    java.io.File targetFolder = new java.io.File(appContext.getApplicationInfo().dataDir + "/Backup/");
                    targetFolder.mkdirs();
                    for (final File file : searchResult.getFiles()) {
                        // Checked before each file, so stopBackupExecutor ends the loop between
                        // downloads; the task then completes normally, and onComplete skips
                        // importCompleted because the executor is shut down.
                        if (executor.isShutdown() || executor.isTerminated()) break;
                        java.io.File targetFile = new java.io.File(targetFolder, file.getName());
                        OutputStream outputStream = new FileOutputStream(targetFile);

                        // A failed download removes its partial file and fails the whole task, as
                        // does an exception while opening the output stream. One stopped by
                        // stopBackupExecutor only ends the loop.
                        try {
                            driveService.files().get(file.getId())
                                    .executeMediaAndDownloadTo(outputStream);
                        } catch (Exception e) {
                            outputStream.close();
                            targetFile.delete();
                            if (!executor.isShutdown()) throw e;
                        }
                        // After a caught stop the stream is closed a second time, which has no
                        // effect on a FileOutputStream.
                        outputStream.close();
                    }
                }
                else {
                    // Example: files with ids x and y are saved as x;y; which
                    // deleteOldConsoleFiles splits back into two ids.
                    String fileIds = "";
                    for (final File file : searchResult.getFiles()) {
                        fileIds += file.getId() + ";";
                    }
                    appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("backupConsoleFilesIds", fileIds).apply();
                }

                // A count of zero is also a success.
                return String.valueOf(searchResult.getFiles().size());
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A shut-down executor means stopBackupExecutor ran, so a fresh one is made and no
                // completion broadcast is sent.
                if (executor.isShutdown() || executor.isTerminated()) {
                    executor = Executors.newSingleThreadExecutor();
                    idle = true;
                    return;
                }

                idle = true;
                // Only a successful download run reports importCompleted; update runs send
                // nothing.
                if (!ifUpdate && task.isSuccessful()) {
                    appContext.sendBroadcast(new Intent("importCompleted"));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // onComplete is also called for a failed task, and broadcasts nothing for it. This
                // listener replaces a shut-down executor and reports importFailed.
                renewShutDownExecutor();
                idle = true;
                appContext.sendBroadcast(new Intent("importFailed"));
            }
        });
    }

    /**
     * Downloads the files directly inside pictureFolderId into dataDir/Backup/Images/, emptying
     * that directory first and broadcasting pictureImported as a countdown, or with ifUpdate saves
     * their ids under backupfilesids. Returns the number of files listed.
     */
    public Task<String> syncPictureFiles(final String pictureFolderId, final boolean ifUpdate) {
        // Unlike syncConsoleFiles, idle is not reset here; the listeners reset it when the task
        // ends.
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {
                     idle = false;
                FileList searchResult = driveService.files().list()
                        .setSpaces("appDataFolder")
                        .setQ("'" + pictureFolderId + "' in parents")
                        .setFields("files(id, name)")
                        .execute();
                if (!ifUpdate) {
                    // UpdateFlow.transferredCount is set to the total before any download and then
                    // lowered after each file, so receivers of pictureImported read the number
                    // still left: 3, 2, 1, 0 for three files.
                    UpdateFlow.transferredCount = searchResult.getFiles().size();
                    appContext.sendBroadcast(new Intent("pictureImported"));
                    // free the directory
                    java.io.File targetFolder = new java.io.File(appContext.getApplicationInfo().dataDir + "/Backup/Images/");
                    targetFolder.mkdirs();
                    // Only plain files and empty subdirectories are removed, since File.delete
                    // fails on a non-empty directory.
                    for (java.io.File child : targetFolder.listFiles())
                        child.delete();

                    for (final File file : searchResult.getFiles()) {
                        if (executor.isShutdown() || executor.isTerminated()) break;
                        java.io.File targetFile = new java.io.File(targetFolder, file.getName());
                        OutputStream outputStream = new FileOutputStream(targetFile);

                        try {
                            driveService.files().get(file.getId())
                                    .executeMediaAndDownloadTo(outputStream);
                        } catch (Exception e) {
                            // a failed download is skipped
                        }
                        // Reached after a failed download too, so that file, possibly empty or
                        // partial, stays on disk and still counts as done.
                        outputStream.close();
                        UpdateFlow.transferredCount = UpdateFlow.transferredCount - 1;
                        appContext.sendBroadcast(new Intent("pictureImported"));
                    }
                }
                else {
                    String ids = "";
                    for (final File file : searchResult.getFiles()) {
                        ids += file.getId() + ";";
                    }
                    // Shares the key with syncPictureFolders and syncPictureBackupFiles, so
                    // whichever update run finishes last decides what deleteOldBackupFiles
                    // removes.
                    appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("backupfilesids", ids).apply();
                }

                return String.valueOf(searchResult.getFiles().size());
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (executor.isShutdown() || executor.isTerminated()) {
                    executor = Executors.newSingleThreadExecutor();
                    idle = true;
                    return;
                }

                idle = true;
                if (!ifUpdate && task.isSuccessful()) {
                    appContext.sendBroadcast(new Intent("importPicturesCompleted"));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                renewShutDownExecutor();
                idle = true;
                appContext.sendBroadcast(new Intent("importFailed"));
            }
        });
    }

    /**
     * Mirrors each subfolder of pictureFolderId into its own directory under
     * dataDir/Backup/Images/ and downloads the files in it, or with ifUpdate saves the subfolder
     * ids under backupfilesids. Returns the number of subfolders, not of files.
     */
    public Task<String> syncPictureFolders(final String pictureFolderId, final boolean ifUpdate) {
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {
                idle = false;
                // Only folders are listed at this level, so loose files next to them are ignored.
                FileList folderSearchResult = driveService.files().list()
                        .setSpaces("appDataFolder")
                        .setQ("mimeType='application/vnd.google-apps.folder' and" + "'" + pictureFolderId + "' in parents")
                        .setFields("files(id, name)")
                        .execute();
                if (!ifUpdate) {
                    java.io.File targetFolder = new java.io.File(appContext.getApplicationInfo().dataDir + "/Backup/Images/");
                    targetFolder.mkdirs();
                    // Clears two levels: the files inside each subdirectory go first, so the
                    // emptied subdirectory can then be deleted.
                    for (java.io.File child : targetFolder.listFiles()) {
                        if (child.isDirectory()) {
                            for (java.io.File grandchild : child.listFiles())
                            grandchild.delete();
                           }
                        child.delete();
                    }

                    // Each Drive folder needs its own list request for its files, so a run makes
                    // one request per folder plus the first.
                    for (final File folder : folderSearchResult.getFiles()) {
                        java.io.File subfolderTarget = new java.io.File(appContext.getApplicationInfo().dataDir + "/Backup/Images/" + folder.getName());
                        subfolderTarget.mkdirs();
                        FileList fileSearchResult = driveService.files().list()
                                .setSpaces("appDataFolder")
                                .setQ("'" + folder.getId() + "' in parents")
                                .setFields("files(id, name)")
                                .execute();
                        for (final File file : fileSearchResult.getFiles()) {

                            // This break leaves only the inner loop; the outer loop has no stop
                            // check of its own, so after a stop the next folder still gets its
                            // local directory and a list request.
                            if (executor.isShutdown() || executor.isTerminated()) break;

                            java.io.File targetFile = new java.io.File(subfolderTarget, file.getName());
                            OutputStream outputStream = new FileOutputStream(targetFile);

                            try {
                                driveService.files().get(file.getId())
                                        .executeMediaAndDownloadTo(outputStream);
                            } catch (Exception e) {
                                // a failed download is skipped
                            }
                            outputStream.close();
                        }
                    }
                }
                else {
                    // Folder ids rather than file ids are saved here, so deleteOldBackupFiles is
                    // later asked to delete whole folders.
                    String ids = "";
                    for (final File file : folderSearchResult.getFiles()) {
                        ids += file.getId() + ";";
                    }
                    appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("backupfilesids", ids).apply();
                }
                // The count is of subfolders, so a folder holding many pictures adds one.
                return String.valueOf(folderSearchResult.getFiles().size());
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (executor.isShutdown() || executor.isTerminated()) {
                    executor = Executors.newSingleThreadExecutor();
                    idle = true;
                    return;
                }

                idle = true;
                if (!ifUpdate && task.isSuccessful()) {
                    appContext.sendBroadcast(new Intent("importPicturesCompleted"));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                renewShutDownExecutor();
                idle = true;
                appContext.sendBroadcast(new Intent("importFailed"));
            }
        });
    }

    /**
     * Stops the work of every Task-returning method, not only the backups.
     */
    public void stopBackupExecutor() {
        // Interrupts the running call and discards the queued ones; a task that never started
        // never completes, so its listeners are not called. Running download loops check for a
        // shut-down executor before each file.
        executor.shutdownNow();
        Log.d("4444", "backup executor shutdown");
    }

    // A shut-down executor is replaced; a running one keeps its queue on its single thread.
    private void renewShutDownExecutor() {
        if (executor.isShutdown() || executor.isTerminated()) executor = Executors.newSingleThreadExecutor();
    }


    /**
     * Create a new file and save it to Drive.
     */

    public Task<String> uploadFileToDrive(final java.util.List<String> parentFolders, final String filePath) {
        // The result string is a status tag or a Drive id rather than a failure, and onComplete
        // sends it in a local fileIsUploadedToGDrive broadcast.
        if (executor.isShutdown() || executor.isTerminated())
            executor = Executors.newSingleThreadExecutor();

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() {

                // The Drive name is the part after the last slash, for example /x/Lapse_1.jpg
                // becomes Lapse_1.jpg.
                File metadata = new File().setParents(parentFolders)
                        .setName(filePath.substring(filePath.lastIndexOf("/") + 1));

                String type = filePath.substring(filePath.lastIndexOf(".") + 1);
                pendingContent = new FileContent(
                        (type.equalsIgnoreCase("mp4") || type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("avi")) ? "video/*" : "image/*"
                        , new java.io.File(filePath));

                File googleFile = null;
                try {
                    // Errors are caught here, so the task still succeeds and returns a status
                    // string instead of failing.
                    googleFile = driveService.files().create(metadata, pendingContent).execute();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // A full Drive is recognised by the message text; any other error leads to
                    // upload failed below.
                    if (e.getMessage() != null && e.getMessage().contains("Drive storage quota has been exceeded"))
                        return "upload failed quota";
                }

                if (googleFile == null) {
                    return "upload failed";
                }
                String result;
                // Order matters: RequestVideo contains Request, so it is tested first. Example:
                // /cam/RequestVideo_2.mp4 yields smsVideo even though it ends in .mp4, while
                // /cam/Usb_7.jpg yields the new Drive id.
                if (filePath.contains("RequestVideo")) {
                    result = "smsVideo";
                }
                else if (filePath.contains("Request")) {
                    result = "smsPicture";
                }
                else if (filePath.contains("Lapse")) {
                    result = "lapse";
                }
                else if (filePath.contains("Preview") || filePath.contains("Usb") || filePath.contains(".mp4")) {
                    result = googleFile.getId();
                }
                else
                    result = "0";
                // An upload into the folder saved as BackupFolder in gdrivearchivefolders also has
                // its id appended to backupPicturesIds.
                if (parentFolders.contains(appContext.getSharedPreferences("gdrivearchivefolders", MODE_PRIVATE).getString("BackupFolder", ""))) {
                    String backupPictureIds = appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).getString("backupPicturesIds", "");
                    backupPictureIds += googleFile.getId() + ";";
                    Log.d("4444", "grive backupPictureIds " + backupPictureIds);
                    appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("backupPicturesIds", backupPictureIds).apply();
                }
                return result;
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // After a stop only cancelNotification is sent, and any result is dropped.
                if (executor.isShutdown() || executor.isTerminated()) {
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("cancelNotification"));
                    executor = Executors.newSingleThreadExecutor();
                    return;
                }
                // For a successful task the extra holds whatever call returned: a Drive id, a tag
                // such as lapse or 0, or an upload failed status.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("fileIsUploadedToGDrive")
                        .putExtra("fileId", task.getResult()));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Cancels the notification on failure; onComplete also runs for the failed task.
                renewShutDownExecutor();
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("cancelNotification"));
            }
        });
    }

    /**
     * Uploads the content behind a URI under the name DocumentFile reports; the status strings and
     * broadcasts follow uploadFileToDrive. DocumentFile.fromSingleUri returns null below KitKat,
     * which ends in upload failed.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Task<String> uploadFileFromUri(final java.util.List<String> parentFolders, final String uriString) {

        if (executor.isShutdown() || executor.isTerminated())
            executor = Executors.newSingleThreadExecutor();

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() {

                Uri uri = Uri.parse(uriString);

                // A null DocumentFile or name stops the upload before any request and still
                // completes the task, with upload failed.
                DocumentFile df = DocumentFile.fromSingleUri(appContext, uri);
                if (df == null)
                    return "upload failed";

                String fileName = df.getName();

                if (fileName == null)
                    return "upload failed";

                String type = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();

                File metadata = new File().setParents(parentFolders)
                        .setMimeType((type.contains("mp4") || type.contains("mov") || type.contains("avi")) ? "video/*" : "image/*")
                        .setName(fileName);

                ContentResolver contentResolver = appContext.getContentResolver();
                File googleFile = null;
                try {
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    // No media type is given to the content; the metadata carries the mime type
                    // instead.
                    InputStreamContent mediaContent = new InputStreamContent(null, inputStream);

                    googleFile = driveService.files().create(metadata, mediaContent).execute();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null && e.getMessage().contains("Drive storage quota has been exceeded"))
                        return "upload failed quota";                }

                if (googleFile == null) {
                    return "upload failed";
                }
                String result;
                // The tags are looked for in the URI string, not in the file name from
                // DocumentFile.
                if (uriString.contains("RequestVideo")) {
                    result = "smsVideo";
                }
                else if (uriString.contains("Request")) {
                    result = "smsPicture";
                }
                else if (uriString.contains("Lapse")) {
                    result = "lapse";
                }
                else if (uriString.contains("Preview") || uriString.contains("Usb") || uriString.contains(".mp4")) {
                    result = googleFile.getId();
                }
                else
                    result = "0";
                if (parentFolders.contains(appContext.getSharedPreferences("gdrivearchivefolders", MODE_PRIVATE).getString("BackupFolder", ""))) {
                    String backupPictureIds = appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).getString("backupPicturesIds", "");
                    backupPictureIds += googleFile.getId() + ";";
                    Log.d("44444", "backupPictureIds " + backupPictureIds);
                    appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("backupPicturesIds", backupPictureIds).apply();
                }
                return result;
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (executor.isShutdown() || executor.isTerminated()) {
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("cancelNotification"));
                    executor = Executors.newSingleThreadExecutor();
                    return;
                }
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("fileIsUploadedToGDrive")
                        .putExtra("fileId", task.getResult()));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                renewShutDownExecutor();
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("cancelNotification"));
            }
        });
    }

    /**
     * Returns the id of the folder with the given name, creating it under the given parent if none exists.
     */
    public Task<String> getOrCreateFolder(final String folder, final String parentFolderId) {
        // Runs on the shared executor but has no listeners, so the caller handles failures, and a
        // shut-down executor is not replaced afterwards.
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {
                // Searches the user's whole Drive, not appDataFolder, skipping trashed folders;
                // the parent is not part of the query, so a same-named folder elsewhere is
                // returned.
                FileList folders = driveService.files().list()
                        .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and name='" + folder.replace("\\", "\\\\").replace("'", "\\'") + "'")
                        .execute();
                for (File file : folders.getFiles()) {
                    // The exact name and folder type are checked again on the results, and the
                    // first such folder wins.
                    if (file.getMimeType().contains("folder") && file.getName().equals(folder))
                        return file.getId();
                }
                // parentFolderId is used only here, when no existing folder matched.
                File metadata = new File()
                        .setParents(Collections.singletonList(parentFolderId))
                        .setName(folder)
                        .setMimeType("application/vnd.google-apps.folder");
                File googleFile = driveService.files().create(metadata).setFields("id").execute();
                if (googleFile == null) {
                    throw new IOException("Null result when requesting folder creation.");
                }

                return googleFile.getId();
            }
        });
    }

    /**
     * Returns the id of the picture backup folder, creating it if missing, and stores the ids of the files already in it.
     */

    String getOrCreatePictureBackupFolder() {
        // Runs on the calling thread. When the folder already exists, the ids of the files in it
        // are saved under oldBackupPicturesIds for deleteOldBackupPictures; when it is new, that
        // key keeps its previous value.
        try {

            FileList searchResult = driveService.files().list()
                    .setSpaces("appDataFolder")
                    .setQ("mimeType='application/vnd.google-apps.folder' and name='PhototrapBackupPictures'")
                    .setFields("files(id)")
                    .execute();
            if (searchResult.getFiles().isEmpty()) {
                File metadata = new File();
                metadata.setName("PhototrapBackupPictures");
                metadata.setMimeType("application/vnd.google-apps.folder");
                metadata.setParents(Collections.singletonList("appDataFolder"));
                final File newFolder = driveService.files().create(metadata)
                        .setFields("id")
                        .execute();
                Log.d("4444", "backup picture folderId: " + newFolder.getId());
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("backupPictureFolderId", newFolder.getId()).apply();
                idle = true;
                return newFolder.getId();
            } else {
                Log.d("4444", "backup PhototrapBackupPictures folder already exists " + searchResult.getFiles().get(0).getId());
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("backupPictureFolderId", searchResult.getFiles().get(0).getId()).apply();

                // get the old file ids
                FileList oldFiles =  driveService.files().list()
                        .setSpaces("appDataFolder")
                        .setQ("'" + searchResult.getFiles().get(0).getId() + "' in parents")
                        .setFields("files(id)")
                        .execute();
                // Ids are joined as a;b;c; the format the deleteOld methods split on semicolons.
                String backupPictureIds = "";
                for (File file : oldFiles.getFiles())
                    backupPictureIds += file.getId() + ";";
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("oldBackupPicturesIds", backupPictureIds).apply();
                Log.d("4444", "backup oldBackupPictureIds " + backupPictureIds);

                idle = true;
                return searchResult.getFiles().get(0).getId();
            }

        } catch (Exception e) {
            idle = true;
            appContext.sendBroadcast(new Intent("importFailed"));
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Deletes each id saved under backupfilesids, then clears the key and broadcasts
     * oldFilesDeleted. The result is the number of files listed in appDataFolder before deleting,
     * not the number deleted.
     */
    public Task<String> deleteOldBackupFiles() {
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {
                // This listing only feeds the returned count, and a failure here fails the task
                // before anything is deleted.
                FileList searchResult = driveService.files().list()
                        .setSpaces("appDataFolder")
                        .execute();
                // split drops trailing empty strings, so a;b; gives two ids; an id that cannot be
                // deleted, such as one already gone, is skipped.
                for (String id : appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).getString("backupfilesids", "").split(";")) {
                    try {
                        driveService.files().delete(id).execute();
                        Log.d("88888 backup", "old backup file deleted");
                    }
                    catch (Exception e) {
                        // ids that cannot be deleted are skipped
                    }
                }
                return String.valueOf(searchResult.getFiles().size());
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (executor.isShutdown() || executor.isTerminated()) {
                    executor = Executors.newSingleThreadExecutor();
                    return;
                }
                // The key is cleared even if some deletes failed, so skipped ids are not retried.
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("backupfilesids", "").apply();
                appContext.sendBroadcast(new Intent("oldFilesDeleted"));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                renewShutDownExecutor();
                // A failed task gets oldFilesDeleted from onComplete and again here, so receivers
                // must cope with two.
                appContext.sendBroadcast(new Intent("oldFilesDeleted"));
            }
        });
    }

    /**
     * Deletes the ids that getOrCreatePictureBackupFolder saved under oldBackupPicturesIds,
     * logging and skipping those that fail, then clears the key and broadcasts oldPicturesDeleted.
     */
    public Task<String> deleteOldBackupPictures() {
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() {

                for (String id : appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).getString("oldBackupPicturesIds", "").split(";")) {
                    try {
                        driveService.files().delete(id).execute();
                        Log.d("4444", "old backup picture deleted");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Log.d("4444", "old backup picture deletion error " + e.getMessage());
                    }
                }
                // Each delete error is caught above, so the task normally succeeds with an empty
                // result.
                return "";
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (executor.isShutdown() || executor.isTerminated()) {
                    executor = Executors.newSingleThreadExecutor();
                    return;
                }
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("oldBackupPicturesIds", "").apply();
                appContext.sendBroadcast(new Intent("oldPicturesDeleted"));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                renewShutDownExecutor();
                appContext.sendBroadcast(new Intent("oldPicturesDeleted"));
            }
        });
    }

    /**
     * Deletes the ids that syncConsoleFiles saved under backupConsoleFilesIds, then clears the key
     * and broadcasts oldFilesDeleted, the same intent deleteOldBackupFiles sends.
     */
    public Task<String> deleteOldConsoleFiles() {
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() {
                String[] ids = appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).getString("backupConsoleFilesIds", "").split(";");
                for (String id : ids) {
                    try {
                        driveService.files().delete(id).execute();
                        Log.d("88888 backup", "old backup file deleted");
                    }
                    catch (Exception e) {
                        // ids that cannot be deleted are skipped
                    }
                }
                // Returns the number of ids tried, failed deletes included: a;b; gives 2.
                return String.valueOf(ids.length);
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (executor.isShutdown() || executor.isTerminated()) {
                    executor = Executors.newSingleThreadExecutor();
                    return;
                }
                appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("backupConsoleFilesIds", "").apply();
                appContext.sendBroadcast(new Intent("oldFilesDeleted"));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                renewShutDownExecutor();
                appContext.sendBroadcast(new Intent("oldFilesDeleted"));
            }
        });
    }

    /**
     * Uploads a local backup file to the root of appDataFolder and broadcasts backupFileUploaded,
     * or backupFileUploadFailed on error.
     */
    public Task<String> uploadBackupFile(final String filePath) {
        if (executor.isShutdown() || executor.isTerminated())
            executor = Executors.newSingleThreadExecutor();

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {

                File metadata = new File().setParents(Collections.singletonList("appDataFolder"))
                        .setName(filePath.substring(filePath.lastIndexOf("/") + 1));

                // Only a .xml extension, in any case, is typed application/xml; everything else
                // goes as application/x-binary.
                String type = filePath.substring(filePath.lastIndexOf(".") + 1);
                pendingContent = new FileContent(
                        (type.equalsIgnoreCase("xml")) ? "application/xml" : "application/x-binary"
                        , new java.io.File(filePath));

                File googleFile = null;
                try {
                    googleFile = driveService.files().create(metadata, pendingContent).execute();
                    authNeeded = false;

                } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException authException) {
                    // The listener is told once per run of auth failures; authNeeded stays true
                    // until a create succeeds.
                    if (!authNeeded) {
                        authNeeded = true;
                        errorListener.onError(authException);
                    }
                    // Returning null completes the task successfully with a null id, so onSuccess
                    // still sends backupFileUploaded and onFailure is not called.
                    return null;

                } catch (Exception e) {
                  // Other errors broadcast the cause and fall through to the null check below,
                  // which fails the task. onFailure then broadcasts backupFileUploadFailed again
                  // without a cause. The executor is replaced here only if it was shut down, so
                  // uploads queued behind this one still run on its single thread.
                  renewShutDownExecutor();
                  appContext.sendBroadcast(new Intent("backupFileUploadFailed").putExtra("cause", e.getMessage()));
                }

                // Turns a caught error into a failed task, so onFailure reports it.
                if (googleFile == null) {
                    throw new IOException("Null result when requesting file creation.");
                }
                return googleFile.getId();
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String fileId) {
                appContext.sendBroadcast(new Intent("backupFileUploaded"));
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // Unlike the sync listeners this one never returns early; after a stop it only
                // cancels the notification and replaces the executor.
                if (executor.isShutdown() || executor.isTerminated()) {
                    appContext.sendBroadcast(new Intent("cancelNotification"));
                    executor = Executors.newSingleThreadExecutor();
                 }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                appContext.sendBroadcast(new Intent("backupFileUploadFailed"));
                renewShutDownExecutor();
            }
        });
    }

    /**
     * Same as uploadBackupFile, with folderId as the parent instead of appDataFolder; the
     * broadcasts and auth handling are identical.
     */
    public Task<String> uploadBackupFileToFolder(final String filePath, final String folderId) {
        if (executor.isShutdown() || executor.isTerminated())
            executor = Executors.newSingleThreadExecutor();

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {

                File metadata = new File().setParents(Collections.singletonList(folderId))
                        .setName(filePath.substring(filePath.lastIndexOf("/") + 1));

                String type = filePath.substring(filePath.lastIndexOf(".") + 1);
                pendingContent = new FileContent(
                        (type.equalsIgnoreCase("xml")) ? "application/xml" : "application/x-binary"
                        , new java.io.File(filePath));

                File googleFile = null;
                try {
                    googleFile = driveService.files().create(metadata, pendingContent).execute();
                    authNeeded = false;

                } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException authException) {
                    if (!authNeeded) {
                        authNeeded = true;
                        errorListener.onError(authException);
                    }
                    return null;

                } catch (Exception e) {
                    renewShutDownExecutor();
                    appContext.sendBroadcast(new Intent("backupFileUploadFailed").putExtra("cause", e.getMessage()));
                }

                if (googleFile == null) {
                    throw new IOException("Null result when requesting file creation.");
                }
                return googleFile.getId();
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String fileId) {
                appContext.sendBroadcast(new Intent("backupFileUploaded"));
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (executor.isShutdown() || executor.isTerminated()) {
                    appContext.sendBroadcast(new Intent("cancelNotification"));
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                appContext.sendBroadcast(new Intent("backupFileUploadFailed"));
                renewShutDownExecutor();
            }
        });
    }

    public Task<String> uploadBackupPicture(final String pictureFolderId, final String filePath) {
        if (executor.isShutdown() || executor.isTerminated())
            executor = Executors.newSingleThreadExecutor();

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {

                File metadata = new File().setParents(Collections.singletonList(pictureFolderId))
                        .setName(filePath.substring(filePath.lastIndexOf("/") + 1));
                String type = filePath.substring(filePath.lastIndexOf(".") + 1);
                pendingContent = new FileContent(
                        (type.equalsIgnoreCase("mp4") || type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("avi")) ? "video/*" : "image/*"
                        , new java.io.File(filePath));
                File googleFile = null;
                try {
                    // Only the id is requested back, the one field the task returns.
                    googleFile = driveService.files().create(metadata, pendingContent)
                            .setFields("id").execute();
                    authNeeded = false;

                } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException authException) {
                    if (!authNeeded) {
                        authNeeded = true;
                        errorListener.onError(authException);
                    }
                    return null;

                } catch (Exception e) {
                    renewShutDownExecutor();
                    appContext.sendBroadcast(new Intent("backupFileUploadFailed").putExtra("cause", e.getMessage()));
                }

                if (googleFile == null) {
                    throw new IOException("Null result when requesting file creation.");
                }
                return googleFile.getId();
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String fileId) {
                appContext.sendBroadcast(new Intent("backupPictureUploaded"));
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (executor.isShutdown() || executor.isTerminated()) {
                    appContext.sendBroadcast(new Intent("cancelNotification"));
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                appContext.sendBroadcast(new Intent("backupFileUploadFailed"));
                renewShutDownExecutor();
            }
        });
    }

    /**
     * Uploads the content at a URI into pictureFolderId under the name from getDisplayName; auth
     * handling and broadcasts match uploadBackupPicture.
     */
    public Task<String> uploadPictureFromUri(final String pictureFolderId, final String uriString) {
        if (executor.isShutdown() || executor.isTerminated())
            executor = Executors.newSingleThreadExecutor();

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {

                String type = uriString.substring(uriString.lastIndexOf(".") + 1);

                File metadata = new File().setParents(Collections.singletonList(pictureFolderId))
                        .setMimeType((type.equalsIgnoreCase("mp4") || type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("avi")) ? "video/*" : "image/*")
                        .setName(getDisplayName(Uri.parse(uriString)));

                ContentResolver contentResolver = appContext.getContentResolver();
                File googleFile = null;
                try {
                    InputStream inputStream = contentResolver.openInputStream(Uri.parse(uriString));
                    // The mime type sits on the metadata, and the stream content itself carries
                    // none.
                    InputStreamContent mediaContent = new InputStreamContent(null, inputStream);
                    googleFile = driveService.files().create(metadata, mediaContent)
                            .setFields("id").execute();
                    authNeeded = false;

                } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException authException) {
                    if (!authNeeded) {
                        authNeeded = true;
                        errorListener.onError(authException);
                    }
                    return null;

                } catch (Exception e) {
                    renewShutDownExecutor();
                    appContext.sendBroadcast(new Intent("backupFileUploadFailed").putExtra("cause", e.getMessage()));
                }

                if (googleFile == null) {
                    throw new IOException("Null result when requesting file creation.");
                }
                return googleFile.getId();
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String fileId) {
                appContext.sendBroadcast(new Intent("backupPictureUploaded"));
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (executor.isShutdown() || executor.isTerminated()) {
                    appContext.sendBroadcast(new Intent("cancelNotification"));
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                appContext.sendBroadcast(new Intent("backupFileUploadFailed"));
                renewShutDownExecutor();
            }
        });
    }

    /**
     * With ifUpdate false, downloads every file directly in appDataFolder into dataDir/Backup/; its
     * folders (PhototrapBackupPictures, Console) hold the other backups. With ifUpdate true, the
     * files' ids are saved under backupfilesids for deleteOldBackupFiles.
     */
    public Task<String> syncPictureBackupFiles(final boolean ifUpdate) {
        // Replaced before submitting, with idle reset, as in syncConsoleFiles.
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
            idle = true;
        }

        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {
                idle = false;
                // Lists only non-folder files directly under the appDataFolder root, which leaves
                // out the PhototrapBackupPictures and Console folders and their contents.
                FileList searchResult = driveService.files().list()
                        .setSpaces("appDataFolder")
                        .setQ("mimeType != 'application/vnd.google-apps.folder' and 'appDataFolder' in parents")
                        .setFields("nextPageToken, files(id, name)")
                        .execute();
                if (!ifUpdate) {
                    java.io.File targetFolder = new java.io.File(appContext.getApplicationInfo().dataDir + "/Backup/");
                    targetFolder.mkdirs();
                    for (final File file : searchResult.getFiles()) {
                        // A stop breaks the loop between files, and onComplete then skips
                        // importCompleted.
                        if (executor.isShutdown() || executor.isTerminated()) break;
                        java.io.File targetFile = new java.io.File(targetFolder, file.getName());
                        OutputStream outputStream = new FileOutputStream(targetFile);

                        try {
                            driveService.files().get(file.getId())
                                    .executeMediaAndDownloadTo(outputStream);
                        } catch (Exception e) {
                            outputStream.close();
                            targetFile.delete();
                            if (!executor.isShutdown()) throw e;
                        }
                        outputStream.close();
                    }
                }
                else {
                    String fileIds = "";
                    for (final File file : searchResult.getFiles()) {
                        fileIds += file.getId() + ";";
                    }
                    // Update mode writes the same backupfilesids key as the picture syncs,
                    // replacing any ids they saved.
                    appContext.getSharedPreferences("gdrivefolders", MODE_PRIVATE).edit().putString("backupfilesids", fileIds).apply();
                }

                return String.valueOf(searchResult.getFiles().size());
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (executor.isShutdown() || executor.isTerminated()) {
                    executor = Executors.newSingleThreadExecutor();
                    idle = true;
                    return;
                }

                idle = true;
                if (!ifUpdate && task.isSuccessful()) {
                    appContext.sendBroadcast(new Intent("importCompleted"));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // As in syncConsoleFiles, a failure sends importFailed here, while onComplete
                // sends nothing for it.
                renewShutDownExecutor();
                idle = true;
                appContext.sendBroadcast(new Intent("importFailed"));
            }
        });
    }
    
}
