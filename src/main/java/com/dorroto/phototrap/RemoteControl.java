/*
 * Signs in with the camera's saved cloud login, using the remote-config password when none is
 * saved, then reacts to AuthManager events through publish. A user id starts listening on that
 * user's messages, and the database connection state enables or disables the mode buttons. Each
 * button's tag is the mode that sendMode writes; signOut runs in onDestroy.
 */
package com.dorroto.phototrap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;

import app.services.AuthManager;
import app.services.EventListener;

/**
 * Sends mode commands (photo, video, car, archive, stop) to one camera over the cloud channel
 * Live uses: signed in with the camera's cloud login, it writes "callermode:" + mode into
 * users/uid/messages, where the trap's MainActivity listens.
 */
public class RemoteControl extends AppCompatActivity implements EventListener {
    /**
     * All five mode buttons are enabled and disabled together.
     */
    private static final int[] MODE_BUTTONS = {R.id.rcphoto, R.id.rcvideo, R.id.rccar, R.id.rcarchive, R.id.rcstop};
    AuthManager cloudHelper;
    String camName, userId;
    TextView statusText;
    // its own sign-in's users node: Live's sign-out clears the shared AuthManager.usersRef
    DatabaseReference usersRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remotecontrol);
        camName = getIntent().getStringExtra("camname");
        getSupportActionBar().setTitle(camName.replace("_", " "));
        statusText = findViewById(R.id.rcstatus);

        cloudHelper = new AuthManager(this);
        cloudHelper.setListener(this);
        SharedPreferences camPrefs = getSharedPreferences(camName, MODE_PRIVATE);
        String password = camPrefs.getString("cloudConsolepwd", "");
        // An empty saved password falls back to the remote-config one.
        if (password.equals("")) password = AuthManager.remoteConfig.getString("cloudpwd");
        cloudHelper.signIn(camPrefs.getString("cloudConsolelogin", ""), password);
    }

    @Override
    public void publish(String event, Object value) {
        switch (event) {
            case "isAuthenticated":
                // An empty user id means sign-in failed.
                if (((String) value).equals("")) {
                    statusText.setText(R.string.authfailed);
                } else {
                    userId = (String) value;
                    // The reference is kept here as well as in AuthManager.usersRef.
                    AuthManager.usersRef = usersRef = cloudHelper.listenMessages(userId);
                }
                break;
            case "isConnectedToDatabase":
                statusText.setText((Boolean) value ? R.string.cloudconnected : R.string.connectingtocloud);
                for (int id : MODE_BUTTONS) findViewById(id).setEnabled((Boolean) value);
                break;
        }
    }

    public void sendMode(View view) {
        String mode = (String) view.getTag();
        // The messages value is overwritten on each send, so only the latest command is there; a
        // button tagged "video" writes "callermode:video". usersRef and userId must already be set
        // by sign-in.
        usersRef.child(userId).child("messages").setValue("callermode:" + mode);
        statusText.setText(getString(R.string.rcsent, mode));
    }

    @Override
    protected void onDestroy() {
        cloudHelper.signOut();
        super.onDestroy();
    }
}
