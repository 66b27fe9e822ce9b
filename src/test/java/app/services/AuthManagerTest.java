package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The channel under Live, RemoteControl and the trap's MainActivity (whose own tests go through their screens):
 * two devices signed in with one login share users/uid/messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static AuthManager manager(final List<String> events) {
        AuthManager m = new AuthManager(RuntimeEnvironment.getApplication());
        m.setListener(new EventListener() {
            @Override
            public void publish(String event, Object value) {
                events.add(event + "=" + value);
            }
        });
        return m;
    }

    @Test
    public void consoleAndTrapOnOneLoginTalkOverTheUsersMessagesUntilSignedOut() {
        List<String> consoleEvents = new ArrayList<>();
        List<String> trapEvents = new ArrayList<>();
        AuthManager console = manager(consoleEvents);
        AuthManager trap = manager(trapEvents);
        console.signIn("pair@example.com", "console-pwd");
        trap.signIn("pair@example.com", "trap-pwd");
        assertTrue("published from inside signIn", consoleEvents.isEmpty() && trapEvents.isEmpty());
        idle();
        String uid = AuthManager.uid;
        assertEquals(Arrays.asList("isAuthenticated=" + uid), consoleEvents);
        assertEquals(consoleEvents, trapEvents);

        // A message left from before the trap listens is old news, not a change.
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("messages").setValue("callermode:video");
        trap.listenMessages(uid);
        idle();
        assertEquals(Arrays.asList("isConnectedToDatabase=true"), trapEvents.subList(1, trapEvents.size()));

        // The console writes as Live does, through the users node listenMessages returns.
        AuthManager.usersRef = console.listenMessages(uid);
        AuthManager.usersRef.child(uid).child("messages").setValue("callermode:photo");
        idle();
        List<String> heard = Arrays.asList("isConnectedToDatabase=true", "dataChanged=callermode:photo");
        assertEquals(heard, trapEvents.subList(1, trapEvents.size()));
        assertEquals(heard, consoleEvents.subList(1, consoleEvents.size()));

        // Signed out, the trap hears nothing more and the next screen has to sign in again.
        trap.signOut();
        assertNull(AuthManager.usersRef);
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("messages").setValue("callermode:stop");
        idle();
        assertEquals(3, trapEvents.size());
        assertEquals("dataChanged=callermode:stop", consoleEvents.get(3));
        console.signOut();
    }
}
