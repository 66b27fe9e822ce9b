package app.services;

import android.content.Context;
import android.util.Log;

import com.dorroto.phototrap.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The app's link to the cloud: remote config, sign-in and the users/<uid>/messages channel that a console and a
 * camera talk over. What happens is reported to the listener, always later on the main thread, never from
 * inside the call that started it.
 */
public class AuthManager {
    public static FirebaseRemoteConfig remoteConfig;
    public static String uid;
    public static DatabaseReference usersRef, connectedRef;

    Context context;
    private EventListener listener;
    private DatabaseReference messagesRef, listenedConnectedRef;
    private ValueEventListener messagesListener, connectedListener;

    public AuthManager(Context context) {
        this.context = context;
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaultsAsync(R.xml.remoteconfig);
            remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) remoteConfig.activate();
                }
            });
        }
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    private void publish(String event, Object value) {
        if (listener != null) listener.publish(event, value);
    }

    /** Publishes "isAuthenticated" with the user id, or "" when the login is refused. */
    public void signIn(String login, String password) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(login, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    uid = task.getResult().getUser().getUid();
                    publish("isAuthenticated", uid);
                } else {
                    Log.w("AuthManager", "sign-in refused", task.getException());
                    publish("isAuthenticated", "");
                }
            }
        });
    }

    /**
     * Listens to the database connection ("isConnectedToDatabase", true or false) and to users/<uid>/messages
     * ("dataChanged" with its new text on each change after this call). Returns the users node.
     */
    public DatabaseReference listenMessages(String uid) {
        stopListening();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        connectedRef = listenedConnectedRef = database.getReference(".info/connected");
        connectedListener = listenedConnectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Boolean connected = snapshot.getValue(Boolean.class);
                publish("isConnectedToDatabase", connected != null && connected);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("AuthManager", error.getMessage());
                publish("isConnectedToDatabase", false);
            }
        });
        DatabaseReference users = database.getReference("users");
        messagesRef = users.child(uid).child("messages");
        messagesListener = messagesRef.addValueEventListener(new ValueEventListener() {
            // The first call gives what the node already held: an old message, not a change.
            boolean first = true;

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String text = snapshot.getValue(String.class);
                if (!first && text != null) publish("dataChanged", text);
                first = false;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("AuthManager", error.getMessage());
            }
        });
        return users;
    }

    private void stopListening() {
        if (messagesListener != null) messagesRef.removeEventListener(messagesListener);
        if (connectedListener != null) listenedConnectedRef.removeEventListener(connectedListener);
        messagesListener = connectedListener = null;
    }

    /** Stops listening, reports nothing more (not even a sign-in still under way) and forgets the user, so the next screen signs in again. */
    public void signOut() {
        stopListening();
        listener = null;
        usersRef = null;
        uid = null;
    }
}
