// Stands in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): a user signed in with the
// FirebaseAuth stand-in, known by the id it was given.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
