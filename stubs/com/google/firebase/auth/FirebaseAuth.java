// Stand-in for Firebase Authentication, which can't be had here: anonymous sign-in only, kept in
// this process. After signInAnonymously(), getCurrentUser() gives a user with a random id.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized void signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString());
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
