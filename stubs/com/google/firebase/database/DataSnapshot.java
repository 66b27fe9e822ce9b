// Stands in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): the value a node of the
// FirebaseDatabase stand-in's tree held when a listener was told of it.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
