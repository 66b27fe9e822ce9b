/*
 * Imports photos received by MMS from one camera's phone number into that camera's folder, then
 * trims the folder. onCreate reads the camera name from the intent and the phone number from the
 * camera's own preferences, then starts MmsPhotoTask. The task walks the MMS provider from the
 * last row to the first and keeps messages from that number. For each kept message it saves the
 * first decodable part as a JPEG under the "photoDirConsole" folder, either a document tree or a
 * plain path. When the activity is destroyed, trimOldFiles runs on a separate thread to delete the
 * oldest files.
 */
package com.dorroto.phototrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.system.StructStatVfs;
import android.widget.Toast;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class updatedbWithMMS extends Activity {

	String camName;
	String phone;
	Intent intent;
	/**
	 * Written by the background task and read in onPostExecute on the UI thread once the task has
	 * finished.
	 */
	private int foundCount;
	/**
	 * When true, message ids imported in earlier runs are processed again instead of skipped.
	 */
	private boolean newCam;
	boolean autoRotate;
	private SharedPreferences prefs;
    /**
     * Kept so the exit dialog can cancel the import while it runs.
     */
    MmsPhotoTask task;

	// Deletes the oldest files of the camera folder when less than 100 MB are free
	// or more files than "keepFilesNumber" are stored.
	void trimOldFiles() {
		int keepMax = 0;
		int freeSpace = 0;
		boolean doDeleteOld = false;
        // A value starting with "content" is a document tree URI; anything else is used as a file
        // system path.
        String consoleDir = prefs.getString("photoDirConsole", "");
		if (consoleDir.startsWith("content")) {
			try {
				long val = 0;
				ParcelFileDescriptor pfd = getContentResolver()
						.openFileDescriptor(Uri.parse(consoleDir), "r");
				StructStatVfs fss = android.system.Os.fstatvfs(pfd
						.getFileDescriptor());
				// Block size times available blocks gives free bytes, and dividing by 1000 twice
				// gives decimal megabytes.
				val = fss.f_bsize * fss.f_bavail;
				freeSpace = (int) (val / 1000 / 1000);
				if (freeSpace < 100)
					doDeleteOld = true;
				else
					doDeleteOld = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				freeSpace = (int) ((new StatFs(consoleDir)).getAvailableBytes()
						/ 1000 / 1000);
				if (freeSpace < 100)
					doDeleteOld = true;
				else
					doDeleteOld = false;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// With enough space and no configured limit there is nothing to trim. If free space could
		// not be read, doDeleteOld stays false, so only the limit applies.
		if (doDeleteOld == false && getSharedPreferences(camName, MODE_PRIVATE).getInt("keepFilesNumber", 0) == 0)
			return;
		if (consoleDir.startsWith("content")) {
			DocumentFile[] listMms = new DocumentFile[0];
			try {
				listMms = DocumentFile.fromTreeUri(this,
						Uri.parse(consoleDir)).findFile(camName)
						.listFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (listMms != null) {
				ArrayList<DocumentFile> fileListMms = new ArrayList<>(
						Arrays.asList(listMms));
				int remaining = fileListMms.size();
				keepMax = fileListMms.size();
				// When space is low, one file is removed per call. For example, 10 files leave
				// keepMax 9. Otherwise the configured count is kept: 10 files with keepFilesNumber
				// 7 delete the three oldest.
				if (doDeleteOld == true && keepMax > 0)
					keepMax = keepMax - 1;
                else keepMax = getSharedPreferences(camName, MODE_PRIVATE).getInt("keepFilesNumber", 0);
				// remaining drops on every pass, whether or not the delete worked, so the loop
				// runs at most size minus keepMax times.
				while (remaining > keepMax) {
					long oldestTime = fileListMms.get(0).lastModified();
					int oldestIndex = 0;
					for (int d = 0; d < remaining; d++) {
						if (fileListMms.get(d).lastModified() < oldestTime) {
							oldestTime = fileListMms.get(d).lastModified();
							oldestIndex = d;
						}
					}
					// Directories are dropped from the candidates without being deleted, but they
					// still count toward the total.
					if (DocumentFile.fromSingleUri(this, fileListMms.get(oldestIndex).getUri())
							.isDirectory()
							|| DocumentFile.fromSingleUri(this, fileListMms.get(oldestIndex).getUri())
									.delete())
						fileListMms.remove(oldestIndex);
                    fileListMms.trimToSize();
					remaining--;
				}
			}
		} else {
			File oldestFile;
			File bmpMMS = new File(consoleDir + File.separator + camName);
			// Creates the camera folder if needed; listFiles returns null when the path cannot be
			// listed, and the trim is then skipped.
			bmpMMS.mkdirs();
			File[] listBitMms = bmpMMS.listFiles();
			if (listBitMms != null) {
				if (doDeleteOld == true && listBitMms.length > 0)
					keepMax = listBitMms.length - 1;
                else keepMax = getSharedPreferences(camName, MODE_PRIVATE).getInt("keepFilesNumber", 0);
				ArrayList<File> fileListMms = new ArrayList<>(
						Arrays.asList(listBitMms));
				// Each pass scans for the oldest lastModified and removes it from the list, so the
				// list shrinks even if delete fails.
				while (fileListMms.size() > keepMax) {
					long oldestTime = fileListMms.get(0).lastModified();
					int oldestIndex = 0;
					for (int d = 0; d < fileListMms.size(); d++) {
						if (fileListMms.get(d).lastModified() < oldestTime) {
							oldestTime = fileListMms.get(d).lastModified();
							oldestIndex = d;
						}
					}
					oldestFile = fileListMms.get(oldestIndex);
					if (!oldestFile.isDirectory())
						oldestFile.delete();
					fileListMms.remove(oldestIndex);
                    fileListMms.trimToSize();
				}
			}
		}

	}

	protected void showExitDialog() {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);

        builder.setMessage(R.string.mmswarning);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Cancelling leads to onCancelled, which finishes the activity; if the task is not
                // running, the activity finishes directly.
                if (task.getStatus() == AsyncTask.Status.RUNNING)
                    task.cancel(true);
                else finish();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Exceptions from show are ignored, so the back press then does nothing.
		try {
			builder.show();
		} catch (Exception e) {
		}

	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 999 is the permission screen opened after a failed import; on OK the activity is
		// recreated, which runs the import again.
		if (requestCode == 999) {
			if (resultCode == RESULT_OK)
			recreate();
			else finish();
		}
		super.onActivityResult(requestCode,
				resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatemms);

		// Remembers whether system auto-rotation is on, so onDestroy can release the lock set
		// below.
		if (android.provider.Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
			autoRotate = true;
		else
			autoRotate = false;

		// Except when the SDK is exactly O, the screen is locked to its current orientation while
		// the import runs.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			if (getResources()
					.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		intent = getIntent();
		camName = intent.getStringExtra("camname");
		newCam = intent.getBooleanExtra("newcam", false);
        SharedPreferences cam = getSharedPreferences(camName, MODE_PRIVATE);
		phone = cam.getString("phone", "");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

        task = new MmsPhotoTask();
        // The camera name and phone number become args[0] and args[1] of doInBackground.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camName, phone);

    }

	public class MmsPhotoTask extends AsyncTask<String, Integer, Void> {
        private Set<String> mmsIds;
        boolean failed;

		@Override
		protected Void doInBackground(String... args) {
            Cursor MMSCursor = null;
            Cursor partCursor = null;
            Cursor addrCursor = null;
            foundCount = 0;
            mmsIds = getSharedPreferences(args[0], MODE_PRIVATE).getStringSet("mmsid", null);
            if (mmsIds == null)
            mmsIds = new HashSet<>();
            // a copy: the stored set must not be modified in place, or the change is not persisted
            else mmsIds = new HashSet<>(mmsIds);
            // A snapshot of the ids known before this run, so ids added during the scan do not
            // cause skips.
            List<String> dbAddrList = new ArrayList<>(mmsIds);
            try {
				Bitmap bitmap;
				InputStream is = null;
				Uri uri;
				String id;
				String date;
				String addr;
				String selection;
				String[] columns = {Telephony.Mms._ID, Telephony.Mms.DATE};
				String[] columnAddr = {Telephony.Mms.Addr.ADDRESS};

				uri = Uri.parse("content://mms/");
				MMSCursor =
						getContentResolver().query(uri, columns, null, null,
                                null);

				if (MMSCursor.moveToLast()) {
					CursorLoop1:
					do {
                        id = MMSCursor.getString(MMSCursor.getColumnIndex(Telephony.Mms._ID));
                        date = MMSCursor.getString(MMSCursor.getColumnIndex(Telephony.Mms.DATE));
                        // Already imported messages are skipped unless this is a new camera.
                        if (!newCam && dbAddrList.contains(id)) continue CursorLoop1;
                            // Every message reached is recorded, including ones from other
                            // senders, so later runs skip it without querying its addresses.
                            mmsIds.add(id);
                        selection = Telephony.Mms.Addr.MSG_ID + "=" + id;

                        uri = Uri.parse(MessageFormat.format("content://mms/{0}/addr", id));
                        addrCursor =
                                getContentResolver().query(uri, columnAddr, selection, null, null);

                        if (addrCursor.moveToFirst()) {
                            CursorLoop2:
                            do {
                                addr = addrCursor.getString(addrCursor.getColumnIndex(Telephony.Mms.Addr.ADDRESS));
                                // An exact string match with the stored phone number, so the same
                                // number written another way does not match.
                                if (addr == null || !addr.equals(args[1]))
                                    continue CursorLoop2;

									uri = Uri.parse("content://mms/part");
									partCursor =
											getContentResolver().query(uri, null, Telephony.Mms.Part.MSG_ID + "=?", new String[]{id}, null);

									if (partCursor.moveToFirst()) {
										CursorLoop3:
										do {
											String type = "";
											try {
												// Parts with no stored data file are skipped.
												if (partCursor.getString(partCursor
														.getColumnIndex(Telephony.Mms.Part._DATA)) == null)
													continue CursorLoop3;
												uri =
														Uri.parse("content://mms/part/" + partCursor.getString(partCursor.getColumnIndex(Telephony.Mms.Part._ID)));
												is = getContentResolver()
														.openInputStream(uri);
												// decodeStream returns null for data that is not an
												// image. The compress call below then throws, and
												// the catch moves on to the next part.
												bitmap =
														BitmapFactory.decodeStream(is);
												is.close();

													// The file name is MMS_<id>_HH-mm_dd-MM-yyyy.jpg,
													// and the date column holds seconds.
													String namePrefix = "MMS_" + id;
													// The date column is in seconds, while Date takes
													// milliseconds.
													long datePdu = Long.valueOf(date).longValue() * 1000;
													type = "*/*";

													Date df = new Date(datePdu);
													String varDate = new SimpleDateFormat("HH-mm_dd-MM-yyyy").format(df);
													String consoleDir = prefs.getString("photoDirConsole", "");
													if (consoleDir.startsWith("content")) {
														DocumentFile photoTree = DocumentFile.fromTreeUri(updatedbWithMMS.this,
																Uri.parse(consoleDir));

														// The tree branch skips a name that already exists,
														// while the file branch below overwrites it. A
														// missing camera subfolder makes findFile return
														// null, and the catch skips the part.
														if (photoTree.findFile(args[0]).findFile(namePrefix + "_" + varDate + ".jpg") == null) {
															DocumentFile imageFile =
																	DocumentFile.fromTreeUri(updatedbWithMMS.this,
																			Uri.parse(consoleDir)).findFile(args[0]).createFile(type, namePrefix + "_" + varDate + ".jpg");
															OutputStream output = getContentResolver().openOutputStream(imageFile.getUri());
															bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
															output.flush();
															output.close();
														}
													} else {
														File newFile = new File(consoleDir + File.separator + args[0], namePrefix + "_" + varDate + ".jpg");
														FileOutputStream output = new FileOutputStream(newFile);
														bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
														output.flush();
														output.close();
													}
                                                        // Counted even when the tree branch skipped writing
                                                        // because the file existed.
                                                        foundCount++;
													// only the first stored image of a message is taken
													break CursorLoop3;

											} catch (Exception e) {
                                                e.printStackTrace();
												continue CursorLoop3;
                                            }
                                        } while (partCursor.moveToNext());
                                    }
                                    partCursor.close();
                                } while (addrCursor.moveToNext());
                            }
                            addrCursor.close();
                    } while (MMSCursor.moveToPrevious());
                }
                MMSCursor.close();
                // The id set is saved only after a complete scan. If an exception stops the scan
                // earlier, nothing is saved and the next run checks those messages again.
                getSharedPreferences(camName, MODE_PRIVATE).edit().putStringSet("mmsid", mmsIds).apply();

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception sets failed, for example a null cursor when the provider cannot be
                // read, and onPostExecute then asks for the read permission.
                failed = true;
            } finally {
                // Also closes cursors left open by an exception. A cursor already closed in the
                // loop is closed again, which has no effect.
                if (MMSCursor != null) MMSCursor.close();
                if (addrCursor != null) addrCursor.close();
                if (partCursor != null) partCursor.close();
            }
                return null;

		}

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled();
            finish();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (failed) {
                try {
                    startActivityForResult(new Intent(updatedbWithMMS.this, PermissionDialog.class)
                            .putExtra("permission", "readsms"), 999);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // Reports RESULT_OK only if at least one image was counted.
                if (foundCount > 0)
                    setResult(Activity.RESULT_OK, updatedbWithMMS.this.getIntent());
                else setResult(Activity.RESULT_CANCELED, updatedbWithMMS.this.getIntent());
				Toast.makeText(updatedbWithMMS.this, foundCount + " " + getString(R.string.foundmms), Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset on the UI thread before each execution starts.
            failed = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

	@Override
	protected void onDestroy() {
		// The trim runs after the activity is gone and reads camName and prefs from this instance.
		Thread threadRemOldFiles = new Thread(new Runnable() {
			public void run() {
				trimOldFiles();
			}
		});
        threadRemOldFiles.start();
		// Releases the orientation lock only if auto-rotation was on at creation.
		if (autoRotate)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        // Back always goes through the confirmation dialog.
        showExitDialog();
    }
}
