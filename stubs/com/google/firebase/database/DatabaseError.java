// Stands in for com.google.firebase.database.DatabaseError (Firebase Realtime Database): why a listener was
// cancelled. The in-process store of the FirebaseDatabase stand-in has no access rules, so it cancels none.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
