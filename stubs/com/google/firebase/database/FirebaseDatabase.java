// Stand-in for Firebase Realtime Database: one JSON tree kept in the app's files (firebase-database.json), with the events clients get.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Object[]> childListeners = new ArrayList<>();
    private Application app;
    private Map<String, Object> root;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The running app's tree, read from its file when the app is new to this object. */
    private Map<String, Object> tree() {
        Application current = ActivityThread.currentApplication();
        if (root == null || current != app) {
            app = current;
            childListeners.clear();
            root = new TreeMap<>();
            try {
                File file = file();
                if (file.exists()) {
                    Object stored = normalize(new Gson().fromJson(
                            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Map.class));
                    if (stored instanceof Map)
                        root = (Map<String, Object>) stored;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return root;
    }

    private File file() {
        return new File(app.getFilesDir(), "firebase-database.json");
    }

    static String[] segments(String path) {
        return path.length() == 0 ? new String[0] : path.split("/");
    }

    /** Stored form of a value: maps sorted by key without empty children, whole numbers as Long. */
    static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null)
                    map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value)
                list.add(normalize(o));
            return list;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
                return ((Number) value).longValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        // Any other object is stored as its toString text here, unlike Firebase, which stores a
        // custom class's public fields and getters as a map.
        return String.valueOf(value);
    }

    /** A copy the caller may change, as a snapshot's value is. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                map.put(e.getKey(), copy(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value)
                list.add(copy(o));
            return list;
        }
        return value;
    }

    synchronized Object get(String path) {
        Object node = tree();
        for (String s : segments(path)) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return copy(node);
    }

    private Map<String, Object> children(String path) {
        Object value = get(path);
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
    }

    private static boolean related(String a, String b) {
        return a.length() == 0 || b.length() == 0 || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /** Writes value at path (null removes it), saves the tree and tells the child listeners. */
    synchronized void set(String path, Object value) {
        tree();
        List<Object[]> affected = new ArrayList<>();
        List<Map<String, Object>> before = new ArrayList<>();
        for (Object[] l : childListeners) {
            if (related((String) l[0], path)) {
                affected.add(l);
                before.add(children((String) l[0]));
            }
        }
        value = normalize(value);
        String[] segs = segments(path);
        if (segs.length == 0) {
            // A root value that is not a map empties the tree here, while Firebase lets the root
            // hold a plain value.
            root = value instanceof Map ? (Map<String, Object>) value : new TreeMap<>();
        } else {
            List<Map<String, Object>> chain = new ArrayList<>();
            Map<String, Object> node = root;
            for (int i = 0; i < segs.length - 1; i++) {
                chain.add(node);
                Object next = node.get(segs[i]);
                if (!(next instanceof Map)) {
                    if (value == null)
                        break;
                    next = new TreeMap<String, Object>();
                    node.put(segs[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (chain.size() == segs.length - 1) {
                if (value == null)
                    node.remove(segs[segs.length - 1]);
                else
                    node.put(segs[segs.length - 1], value);
                for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    chain.get(i).remove(segs[i]);
                    node = chain.get(i);
                }
            }
        }
        try {
            // Each write saves the whole tree to the app's file at once, where Firebase sends it
            // to the server and keeps only an optional local cache.
            Files.write(file().toPath(), new Gson().toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < affected.size(); i++)
            dispatch((ChildEventListener) affected.get(i)[1], before.get(i), children((String) affected.get(i)[0]));
    }

    private void dispatch(final ChildEventListener listener, Map<String, Object> before, Map<String, Object> after) {
        TreeSet<String> keys = new TreeSet<>(before.keySet());
        keys.addAll(after.keySet());
        for (final String key : keys) {
            final Object old = before.get(key), now = after.get(key);
            // previousChildName is always null here, unlike Firebase, which passes the key of the
            // sibling before the child.
            if (old == null)
                post(() -> listener.onChildAdded(new DataSnapshot(key, now), null));
            else if (now == null)
                post(() -> listener.onChildRemoved(new DataSnapshot(key, old)));
            else if (!old.equals(now))
                post(() -> listener.onChildChanged(new DataSnapshot(key, now), null));
        }
    }

    void post(Runnable runnable) {
        main.post(runnable);
    }

    /** Registers the listener, which first hears of every child already there. */
    synchronized void addChildListener(String path, ChildEventListener listener) {
        tree();
        for (Object[] l : childListeners) {
            if (l[0].equals(path) && l[1] == listener)
                return;
        }
        childListeners.add(new Object[] {path, listener});
        dispatch(listener, new HashMap<>(), children(path));
    }

    synchronized void removeChildListener(String path, ChildEventListener listener) {
        tree();
        for (int i = childListeners.size() - 1; i >= 0; i--) {
            if (childListeners.get(i)[0].equals(path) && childListeners.get(i)[1] == listener)
                childListeners.remove(i);
        }
    }
}
