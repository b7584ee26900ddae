// Stand-in for Firebase Realtime Database's reference: a path in the local tree.
package com.google.firebase.database;

public class DatabaseReference {
    final FirebaseDatabase db;
    final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        // No path characters are checked here, unlike Firebase, which throws on '.', '#', '$', '['
        // or ']'.
        String joined = (path + "/" + childPath).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new DatabaseReference(db, joined);
    }

    public String getKey() {
        return path.length() == 0 ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.set(path, value);
        complete(listener);
    }

    public void removeValue(CompletionListener listener) {
        db.set(path, null);
        complete(listener);
    }

    private void complete(final CompletionListener listener) {
        if (listener != null)
            db.post(() -> listener.onComplete(null, this));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeChildListener(path, listener);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(getKey(), db.get(path));
        // onCancelled never fires here, unlike Firebase on a denied read.
        db.post(() -> listener.onDataChange(snapshot));
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
