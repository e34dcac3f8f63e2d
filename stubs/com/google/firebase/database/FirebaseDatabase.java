// Small replacement for Firebase Realtime Database, which can't be had here: one in-memory tree of
// paths and values that the whole process shares. The path "data" starts out holding "[]", the
// empty waiting list of the partner search.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final Map<String, Object> tree = new HashMap<>();

    private FirebaseDatabase() {
        tree.put("data", "[]");
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
