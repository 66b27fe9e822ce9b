// Stands in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database). Instead of a cloud
// database it keeps one tree of values in the process, shared by everything in it: a write at a path replaces
// that node (null removes it, and nodes left empty go too), and each value listener hears, on the main thread,
// its node's value when it is added and again whenever a write changes it. Being in-process, the store is always
// connected: ".info/connected" holds true.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object last;
        volatile boolean removed;

        Registration(List<String> path, ValueEventListener listener, Object last) {
            this.path = path;
            this.listener = listener;
            this.last = last;
        }
    }

    private FirebaseDatabase() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("connected", true);
        root.put(".info", info);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.segments(new ArrayList<String>(), path));
    }

    synchronized void write(List<String> path, Object value) {
        put(root, path, 0, value);
        for (Registration r : registrations) {
            int common = Math.min(r.path.size(), path.size());
            if (!r.path.subList(0, common).equals(path.subList(0, common))) continue;
            Object now = read(r.path);
            if (!Objects.equals(now, r.last)) {
                r.last = now;
                deliver(r, now);
            }
        }
    }

    synchronized void listen(List<String> path, ValueEventListener listener) {
        Registration r = new Registration(path, listener, read(path));
        registrations.add(r);
        deliver(r, r.last);
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.path.equals(path)) {
                r.removed = true;
                registrations.remove(i);
            }
        }
    }

    private void deliver(final Registration r, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!r.removed) r.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, List<String> path, int i, Object value) {
        String key = path.get(i);
        if (i == path.size() - 1) {
            if (value == null) node.remove(key);
            else node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) return;
            child = new LinkedHashMap<String, Object>();
            node.put(key, child);
        }
        put((Map<String, Object>) child, path, i + 1, value);
        if (((Map<String, Object>) child).isEmpty()) node.remove(key);
    }

    // The value at path as a copy, so later writes leave what a listener was given alone.
    @SuppressWarnings("unchecked")
    private Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) copy.put(e.getKey(), copy(e.getValue()));
        return copy;
    }
}
