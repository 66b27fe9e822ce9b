/*
 * Checks that RemoteControl signs in with the login and password kept in the preference file named
 * after the camera, then writes one mode command per button. open stores the credentials in the
 * Gate file, builds the activity for camera Gate and advances the main looper by 100 ms so sign-in
 * can finish. The first test listens on the messages node under the signed-in uid through the
 * Firebase database client and compares each value it hears. setUp clears AuthManager's static
 * reference and uid, so one test's sign-in cannot carry into the next.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.services.AuthManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The console's remote control: mode commands written where the camera, signed in to the same account, listens. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AuthManager.usersRef = null;
        AuthManager.uid = null;
    }

    RemoteControl open(String login) {
        // The file name matches the camname extra below, which is where the screen reads its cloud
        // login and password.
        app.getSharedPreferences("Gate", 0).edit().putString("cloudConsolelogin", login).putString("cloudConsolepwd", "secret").apply();
        RemoteControl remote = Robolectric.buildActivity(RemoteControl.class,
                new Intent(app, RemoteControl.class).putExtra("camname", "Gate").putExtra("consoleDir", "/sdcard/Phototrap")).setup().get();
        // idleFor advances the clock and runs tasks due within the next 100 ms, not just those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return remote;
    }

    static String status(RemoteControl remote) {
        return ((TextView) remote.findViewById(R.id.rcstatus)).getText().toString();
    }

    @Test
    public void eachModeButtonSendsItsCommandToTheCamera() {
        RemoteControl remote = open("gate@example.org");
        assertEquals(app.getString(R.string.cloudconnected), status(remote));
        // What the camera, signed in with the same login, hears.
        final String[] heard = new String[1];
        // Uses the uid that sign-in left in AuthManager, so the listener sits on the same node the
        // screen writes to.
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference("users").child(AuthManager.uid).child("messages");
        messages.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { heard[0] = snapshot.getValue(String.class); }
            public void onCancelled(DatabaseError error) { }
        });
        int[] buttons = {R.id.rcphoto, R.id.rcvideo, R.id.rccar, R.id.rcarchive, R.id.rcstop};
        String[] modes = {"photo", "video", "car", "archive", "stop"};
        for (int i = 0; i < modes.length; i++) {
            assertTrue(remote.findViewById(buttons[i]).performClick());
            shadowOf(Looper.getMainLooper()).idle();
            // Each write replaces the last value, so heard holds only the newest command, prefixed
            // with callermode:.
            assertEquals("callermode:" + modes[i], heard[0]);
        }
    }

    @Test
    public void refusedSignInLeavesTheButtonsOff() {
        // An empty login is refused: the status shows the authfailed text and the mode buttons
        // stay disabled.
        RemoteControl remote = open("");
        assertEquals(app.getString(R.string.authfailed), status(remote));
        assertFalse(remote.findViewById(R.id.rcphoto).isEnabled());
    }
}
