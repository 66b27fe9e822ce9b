// Stands in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database): hears a node's
// value from the FirebaseDatabase stand-in.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
