// Stands in for com.google.firebase.auth.AuthResult (Firebase Authentication): what a sign-in with the
// FirebaseAuth stand-in gives: the user signed in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
