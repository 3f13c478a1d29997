/*
 * Stand-in for Firebase (a push service whose served packages need Google Play services, which no
 * machine here has; not rebuilt): the result of FirebaseInstanceId.getInstanceId().
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
