/*
 * Stand-in for Firebase (a push service whose served packages need Google Play services, which no
 * machine here has; not rebuilt): the app's default Firebase instance.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    /** Without options: the default app if there is one; else null, as the app holds no Firebase configuration. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        return defaultApp;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp == null) defaultApp = new FirebaseApp();
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return defaultApp;
    }
}
