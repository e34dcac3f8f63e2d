// Part of the in-memory replacement for Firebase Realtime Database (see FirebaseDatabase).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Hands the handler the path's current value. When doTransaction returns, its value is stored
     * and onComplete(null, true, snapshot) follows on the main thread; when it throws, nothing is
     * stored and onComplete gets the error and false.
     */
    public void runTransaction(final Transaction.Handler handler) {
        DatabaseError error = null;
        synchronized (database.tree) {
            try {
                MutableData data = handler.doTransaction(new MutableData(database.tree.get(path))).data;
                database.tree.put(path, data.getValue());
            } catch (RuntimeException e) {
                e.printStackTrace();
                error = new DatabaseError();
            }
        }
        final DatabaseError finalError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(finalError, finalError == null, new DataSnapshot());
            }
        });
    }
}
