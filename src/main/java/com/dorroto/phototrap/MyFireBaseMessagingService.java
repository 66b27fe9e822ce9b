/*
 * Receives Firebase Cloud Messaging callbacks. onMessageReceived turns a message that has a
 * notification but no data payload into a system notification through showNotification. onNewToken
 * stores each new registration token in default shared preferences under "token", replacing the
 * previous one. showNotification downloads the optional image on the calling thread, builds a
 * big-text or big-picture notification, attaches the app's own sound and posts it. Every
 * notification uses ID 0 and request code 0, so a new message replaces the one still on screen.
 */
package com.dorroto.phototrap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFireBaseMessagingService extends FirebaseMessagingService {

    private void showNotification( String title, String body, Uri imageUri){
        Intent intent = new Intent(this, PushOnClickActivity.class);

        int notificationId = 0;
        // Tapping the notification opens PushOnClickActivity. FLAG_ONE_SHOT lets this pending
        // intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Stays null when there is no image or the download fails. A null imageUri throws in
        // toString(), and the outer catch absorbs it, so the notification falls back to the
        // text-only layout.
        Bitmap imageBitmap = null;

        // download the notification image, if any
        try {
            URL url = new URL(imageUri.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            try {
                connection.connect();
                // try-with-resources closes the stream before the finally block disconnects. Both
                // happen even when decoding throws.
                try (InputStream input = connection.getInputStream()) {
                    imageBitmap = BitmapFactory.decodeStream(input);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "pushnotifchannel")
                        .setSmallIcon(R.drawable.notifyicon2)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        // A decoded image replaces the BigTextStyle set above with BigPictureStyle and also serves
        // as the large icon.
        if(imageBitmap!= null) {
            notificationBuilder.setLargeIcon(imageBitmap);
            notificationBuilder.setStyle(
                    new NotificationCompat.BigPictureStyle()
                    .bigPicture(imageBitmap));
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        Notification soundNotification = notificationBuilder.build();
        // The sound is set on the built Notification rather than on the builder. It points to the
        // raw resource "beep" inside this app's package.
        soundNotification.sound = Uri.parse( "android.resource://" + getApplicationContext().getPackageName() + "/raw/beep" );
        notificationManager.notify(0 /* ID of notification */, soundNotification);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // Only messages without a data payload are shown; messages with data are ignored here.
            // Exceptions are printed and swallowed so a bad message does not crash the service.
            if (remoteMessage.getData().size() <= 0) {
                if(remoteMessage.getNotification() != null)
                    showNotification(remoteMessage.getNotification().getTitle(),
                            remoteMessage.getNotification().getBody(),
                            remoteMessage.getNotification().getImageUrl());

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyFireBaseMessagingService.this);
            // apply() writes asynchronously. Any failure is logged to Crashlytics with a fixed
            // message and the exception itself.
            prefs.edit().putString("token", token).apply();

        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("MyFireBaseMessagingService onNewToken Exception");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
