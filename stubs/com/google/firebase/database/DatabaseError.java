// Part of the in-memory replacement for Firebase Realtime Database (see FirebaseDatabase): handed
// to Transaction.Handler.onComplete when a transaction failed; the app reads nothing from it.
package com.google.firebase.database;

public class DatabaseError {
    DatabaseError() {
    }
}
