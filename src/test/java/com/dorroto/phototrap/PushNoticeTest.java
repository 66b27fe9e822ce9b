/*
 * Delivers intents to MyFireBaseMessagingService through a Robolectric service controller, then
 * checks the notifications posted to the shadow NotificationManager and the token kept in the
 * default preferences. A message with only notification fields must produce one notification whose
 * tap opens PushOnClickActivity, which starts Console and finishes. A message that also carries a
 * data key such as camname must post nothing, and a NEW_TOKEN intent must store its token.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers an intent to the messaging service as the messaging client does. */
    private static void deliver(Intent intent) {
        // create then startCommand hand the intent over the way a started service receives it,
        // with flags 0 and start id 1.
        Robolectric.buildService(MyFireBaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void notificationOnlyMessageIsShownAndItsTapOpensTheConsole() {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.title", "Motion").putExtra("gcm.notification.body", "cam1 took a picture"));
        assertEquals(1, shown().size());
        Notification notice = shown().get(0);
        assertEquals("Motion", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("cam1 took a picture", notice.extras.getString(Notification.EXTRA_TEXT));

        // The intent saved in the PendingIntent's shadow is then used to build the tap target for
        // real.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(PushOnClickActivity.class.getName(), tap.getComponent().getClassName());
        PushOnClickActivity target = Robolectric.buildActivity(PushOnClickActivity.class, tap).setup().get();
        assertEquals(Console.class.getName(), shadowOf(target).getNextStartedActivity().getComponent().getClassName());
        assertTrue(target.isFinishing());
    }

    @Test
    public void dataMessageIsNotShown() {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.title", "Motion").putExtra("camname", "cam1"));
        // The notification title is present, so it is the camname data key alone that keeps this
        // message from being shown.
        assertTrue(shown().isEmpty());
    }

    @Test
    public void newTokenIsStored() {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-42"));
        assertEquals("token-42", PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
    }
}
