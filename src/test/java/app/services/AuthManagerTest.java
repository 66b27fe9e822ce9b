package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorroto.phototrap.AddEditCamera;
import com.dorroto.phototrap.AppConfig;
import com.dorroto.phototrap.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private final List<AuthManager> managers = new ArrayList<>();

    @After
    public void signOut() {
        for (AuthManager m : managers) m.signOut();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AuthManager manager(Context context, EventListener listener) {
        AuthManager m = new AuthManager(context);
        m.setListener(listener);
        managers.add(m);
        return m;
    }

    private static EventListener recorder(final List<String> events) {
        return new EventListener() {
            @Override
            public void publish(String event, Object value) {
                events.add(event + "=" + value);
            }
        };
    }

    /** What the shared store holds at path, read as another device would. */
    private static Object storedAt(String path) {
        final Object[] value = new Object[1];
        ValueEventListener reader = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path);
        ref.addValueEventListener(reader);
        idle();
        ref.removeEventListener(reader);
        return value[0];
    }

    // AddEditCamera's settings fragment belongs to another screen part; its publish needs only the attached context.
    private static AddEditCamera addEditCamera() {
        return Robolectric.buildActivity(AddEditCamera.class,
                new Intent().putExtra("action", "edit").putExtra("camname", "cam1")).get();
    }

    @Test
    public void acceptedSignInReachesAddEditCameraLaterAndRegistersItsPushToken() {
        AddEditCamera screen = addEditCamera();
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("token", "push-token-1").apply();
        manager(screen, screen).signIn("addedit@example.com", "secret");
        assertNull("published from inside signIn", ShadowToast.getLatestToast());

        idle();
        String uid = AuthManager.uid;
        assertFalse(uid == null || uid.isEmpty());
        assertEquals(screen.getString(R.string.cloudconnected), ShadowToast.getTextOfLatestToast());
        assertEquals("push-token-1", storedAt("users/" + uid + "/registrationtoken"));
    }

    @Test
    public void refusedSignInPublishesEmptyAndAddEditCameraTellsLoginFromNetwork() {
        AddEditCamera screen = addEditCamera();
        AuthManager auth = manager(screen, screen);
        // Live's case: no password saved for the camera and the remote default "cloudpwd" is empty.
        auth.signIn("refused@example.com", AuthManager.remoteConfig.getString("cloudpwd"));
        idle();
        assertEquals(screen.getString(R.string.failedlogin), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        auth.signIn("", "secret");
        idle();
        assertEquals(screen.getString(R.string.failednetw), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consoleAndTrapOnOneLoginTalkOverTheUsersMessages() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> consoleEvents = new ArrayList<>();
        List<String> trapEvents = new ArrayList<>();
        AuthManager console = manager(app, recorder(consoleEvents));
        AuthManager trap = manager(app, recorder(trapEvents));
        console.signIn("pair@example.com", "console-pwd");
        trap.signIn("pair@example.com", "trap-pwd");
        idle();
        String uid = AuthManager.uid;
        assertEquals(Arrays.asList("isAuthenticated=" + uid), consoleEvents);
        assertEquals(consoleEvents, trapEvents);

        // A message left from before the trap listens is old news, not a change.
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("messages").setValue("callermode:video");
        trap.listenMessages(uid);
        idle();
        assertEquals("isConnectedToDatabase=true", trapEvents.get(1));
        assertEquals(2, trapEvents.size());

        // The console writes as Live does, through the users node listenMessages returns.
        AuthManager.usersRef = console.listenMessages(uid);
        AuthManager.usersRef.child(uid).child("messages").setValue("callermode:photo");
        idle();
        assertEquals(Arrays.asList("isConnectedToDatabase=true", "dataChanged=callermode:photo"),
                trapEvents.subList(1, trapEvents.size()));
        assertEquals(trapEvents.subList(1, 3), consoleEvents.subList(1, 3));

        trap.signOut();
        assertNull(AuthManager.usersRef);
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("messages").setValue("callermode:stop");
        idle();
        assertEquals(3, trapEvents.size());
        assertEquals("dataChanged=callermode:stop", consoleEvents.get(consoleEvents.size() - 1));
    }

    @Test
    public void appConfigProfilesComeFromTheShippedRemoteConfigDefaults() {
        AppConfig config = new AppConfig(RuntimeEnvironment.getApplication());
        config.applyProfile("base");
        // base: the first six features on; the fallback without remote config would leave the first two off.
        assertEquals(Arrays.asList("true", "true", "true", "true", "false"), Arrays.asList(config.pictureHighAllowed,
                config.videoHighAllowed, config.remoteControlAllowed, config.liveVideoAllowed, config.liveVideoNonInterAllowed));
        config.applyProfile("full");
        assertEquals("true", config.liveVideoNonInterAllowed);
    }
}
