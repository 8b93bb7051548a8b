/*
 * Stand-in for Firebase Authentication's FirebaseAuth, not the real SDK (it is not served, and
 * sign-in services are not rebuilt here). The app only takes the instance.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }
}
