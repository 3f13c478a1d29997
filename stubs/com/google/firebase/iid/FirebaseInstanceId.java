/*
 * Stand-in for Firebase (a push service whose served packages need Google Play services, which no
 * machine here has; not rebuilt): the app instance's registration token. It issues one token per
 * app instance and forgets it on deleteInstanceId(); the next getInstanceId() issues a new one.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {
    private static final Map<FirebaseApp, FirebaseInstanceId> instances = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instance = instances.get(app);
        if (instance == null) {
            instance = new FirebaseInstanceId();
            instances.put(app, instance);
        }
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            StringBuilder id = new StringBuilder();
            for (byte b : bytes) id.append(String.format("%02x", b));
            token = id.toString();
        }
        return new Task<>(new InstanceIdResult(token));
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
