/*
 * Stand-in for Firebase (a push service whose served packages need Google Play services, which no
 * machine here has; not rebuilt): the options an app is initialized with.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {
    }

    public static final class Builder {
        private String apiKey, applicationId, gcmSenderId, databaseUrl, projectId, storageBucket;

        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public Builder setDatabaseUrl(String value) { databaseUrl = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setStorageBucket(String value) { storageBucket = value; return this; }

        public FirebaseOptions build() {
            if (apiKey == null || applicationId == null) throw new IllegalArgumentException("ApiKey and ApplicationId must be set.");
            return new FirebaseOptions();
        }
    }
}
