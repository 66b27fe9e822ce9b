// Stands in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging): a Service that
// turns the intents the messaging client starts it with into calls: a received message
// ("com.google.android.c2dm.intent.RECEIVE", its extras the message) to onMessageReceived, a new registration token
// ("com.google.firebase.messaging.NEW_TOKEN", extra "token") to onNewToken. It handles them on the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) && intent.getExtras() != null) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
