// Part of the in-memory replacement for Firebase Realtime Database (see FirebaseDatabase): handed
// to Transaction.Handler.onComplete; the app reads nothing from it.
package com.google.firebase.database;

public class DataSnapshot {
    DataSnapshot() {
    }
}
