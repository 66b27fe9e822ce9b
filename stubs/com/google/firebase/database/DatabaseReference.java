// Stands in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a path in the
// in-process tree kept by the FirebaseDatabase stand-in; writes complete at once.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    static List<String> segments(List<String> into, String path) {
        for (String s : path.split("/")) if (!s.isEmpty()) into.add(s);
        return into;
    }

    /**
     * The real reference rejects keys containing '#', '$', '[' or ']' with a DatabaseException;
     * this stub only splits on '/' and accepts any key.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, segments(new ArrayList<>(path), pathString));
    }

    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }
}
