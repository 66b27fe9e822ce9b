package com.dorroto.phototrap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PhotoRecorder {

    private final SharedPreferences prefs;
    Context context;
    Camera camera;
    MediaRecorder recorder;
    private ParcelFileDescriptor descriptor;
    private Surface surface;
    private String outputPath;

    private boolean paused;


    PhotoRecorder(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Setup runs in the order MediaRecorder needs: camera and sources first, then output format,
     * then size, encoders and rates, then output file and prepare.
     */
    void prepare(Camera camera, int width, int height, int frameRate, String outPath) {
        this.camera = camera;
        outputPath = outPath;
        recorder = new MediaRecorder();
        try {
            // The camera has to be unlocked before MediaRecorder can use it; the catch below locks
            // it again if setup fails.
            camera.unlock();

            // The key depends on the current camera, so camera id 1 reads "carprofile_quality1";
            // with no saved value it uses 480p.
            CamcorderProfile profile = CamcorderProfile.get(prefs.getInt("carprofile_quality" + prefs.getInt("CurrentCamId", 0), CamcorderProfile.QUALITY_480P));
            recorder.setCamera(camera);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The audio source here and the audio encoder below hang on the same setting, so both
            // are set or neither.
            if (prefs.getBoolean("videoAudioCar", true)) recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

            recorder.setOutputFormat(profile.fileFormat);
            recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            recorder.setVideoEncoder(profile.videoCodec);
            recorder.setVideoEncodingBitRate(profile.videoBitRate);
            recorder.setVideoFrameRate(profile.videoFrameRate);
            if (prefs.getBoolean("videoAudioCar", true)) recorder.setAudioEncoder(profile.audioCodec);


            // A hint is set only in portrait: 90 degrees when the current id equals backCamId or
            // occurs in the backCamIds text, 270 otherwise; landscape recordings get no hint.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (prefs.getInt("CurrentCamId", 0) == prefs.getInt("backCamId", 0) || prefs.getString("backCamIds", "").contains(String.valueOf(prefs.getInt("CurrentCamId", 0)))) {
                    recorder.setOrientationHint(90);

                } else {
                    recorder.setOrientationHint(270);
                }
            }

            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                }
            });

            // Content URIs are opened in "rwt" mode and the descriptor is kept in a field so stop
            // can close it; other paths go straight to the recorder.
            if (outPath.startsWith("content")) {
                descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(outPath), "rwt");
                recorder.setOutputFile(descriptor.getFileDescriptor());
            } else {
                recorder.setOutputFile(outPath);
            }

            recorder.prepare();
        } catch (Exception e) {
            // After a failed setup, stop still runs the worker thread; stopping a recorder that
            // never started throws, so the failure goes out as "recorderFailed".
            e.printStackTrace();
            try {
                if (camera != null) camera.lock();
            } catch (Exception e1) {
            }
            stop();
        }
    }

    void pause() {
        recorder.pause();
        paused=true;
    }

    /**
     * Locks the camera first so it returns to the app even when there is no recorder to stop.
     */
    void stop() {
        try {
            camera.lock();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null recorder means stop already ran or prepare never did, so a second stop only
        // relocks the camera.
        if (recorder == null) {
            return;
        }
        // The thread stops the recorder and path of this recording; a new prepare may set the fields meanwhile.
        final MediaRecorder recorder = this.recorder;
        final String outputPath = this.outputPath;
        this.recorder = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set by a failing stop or release; it decides whether a success broadcast with
                // the path is sent.
                boolean failed = false;
                try {
                    try {
                        recorder.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context, MainActivity.class).setAction("videoFinished").putExtra("filePath", "recorderFailed"));
                    }
                    try {
                        recorder.reset();   // You can reuse the object by going back to setAudioSource() step
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        recorder.release(); // Now the object cannot be reused
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context, MainActivity.class).setAction("videoFinished").putExtra("filePath", "recorderFailed"));
                    }
                    // a recording that failed is not reported as finished too
                    if (!failed) LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context, MainActivity.class).setAction("videoFinished").putExtra("filePath", outputPath).putExtra("type", "Car"));
                    if (surface != null) {
                        surface.release();
                        surface = null;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context, MainActivity.class).setAction("videoFinished").putExtra("filePath", "recorderFailed"));
                }
            }
        }).start();
        try {
            // For plain file paths the descriptor is null, and the resulting exception is only
            // printed.
            descriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void resume() {
        recorder.resume();
        paused=false;
    }

    /**
     * A failed start is reported through the same "recorderFailed" broadcast that stop uses.
     */
    void start() {
        try {
            recorder.start();
            paused=false;
        } catch (Exception e) {
            e.printStackTrace();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context, MainActivity.class).setAction("videoFinished").putExtra("filePath", "recorderFailed"));
        }
    }

    boolean isPaused(){
        return paused;
    }
}
