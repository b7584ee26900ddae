// Stand-in for Firebase Realtime Database's snapshot: a copy of one node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    final String key;
    final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean exists() {
        return value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        // A List value gives no children here, unlike Firebase, which gives one per index.
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : new TreeMap<>((Map<String, Object>) value).entrySet())
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
        }
        return children;
    }
}
