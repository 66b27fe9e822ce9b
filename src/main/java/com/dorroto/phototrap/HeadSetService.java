package com.dorroto.phototrap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The trap's foreground service while a mode runs: it keeps the app alive with MainActivity's
 * foregroundNotification under id -99, the id UpdateFlow reposts and cancels. MainActivity starts it when a
 * mode is armed and stops it on stop; forcedUpdate stops it when the app must end.
 */
public class HeadSetService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MainActivity.foregroundNotification != null) startForeground(-99, MainActivity.foregroundNotification);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
