// Stands in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication). There is no accounts server: a
// non-empty e-mail and password sign in, as a user whose id is derived from the e-mail (one login, one id, in any
// process); anything else fails. Results come as gms Tasks that complete on the main looper 100 ms later, as an
// answer from the real service would: after the screen that asked has drawn its first frame (and its menu).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        final TaskCompletionSource<AuthResult> signIn = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
                    signIn.setException(new FirebaseException("The e-mail address or the password is empty"));
                    return;
                }
                final FirebaseUser user = new FirebaseUser(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
                signIn.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        }, 100);
        return signIn.getTask();
    }
}
