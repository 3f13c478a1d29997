/*
 * Immutable holder for the six settings used to build FirebaseOptions, filled either by the caller
 * as forced credentials or by parsing google-services.json.
 */
package com.belbeza.notifications.firebase;

public class FirebaseOptionsValues
{
    public final String ApiKey;
    public final String AppId;
    public final String GcmSenderId;
    public final String DatabaseUrl;
    public final String ProjectId;
    public final String StorageBucket;

    public FirebaseOptionsValues(String apiKey, String appId, String gcmSenderId, String databaseUrl, String projectId, String storageBucket)
    {
        ApiKey = apiKey;
        AppId = appId;
        GcmSenderId = gcmSenderId;
        DatabaseUrl = databaseUrl;
        ProjectId = projectId;
        StorageBucket = storageBucket;
    }
}
