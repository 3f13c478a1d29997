/*
 * Obtains and stores this device's Firebase push token. The constructor first builds a
 * FirebaseApp, preferring caller-supplied options, then values parsed from a google-services.json
 * asset, then Firebase's default initialization, and fails with ExceptionInInitializerError if
 * none yields an app. register asynchronously fetches the instance id token from that app, caches
 * it in a field and persists it through RegistrationUtils before notifying the callback.
 * unregister deletes the instance id on a background thread and clears both copies, while
 * getDeviceToken refills the cache from storage when it is empty.
 */
package com.belbeza.notifications.firebase;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.belbeza.notifications.INotificationTokenManager;
import com.belbeza.notifications.NotificationService;
import com.belbeza.notifications.Utils.RegistrationUtils;

import java.io.IOException;

public class FirebaseNotificationTokenManager implements INotificationTokenManager
{
    private final Context context;
    /**
     * In-memory copy of the token; null until registration succeeds or a stored value is read
     * back.
     */
    private String deviceToken;

    private final FirebaseApp app;

    /**
     * Key under which RegistrationUtils stores the token.
     */
    private static final String DEVICE_KEY = "Firebase.Device.Id";

    public FirebaseNotificationTokenManager(Context context)
    {
        this(context, null);
    }

    public FirebaseNotificationTokenManager(Context context, FirebaseOptionsValues forcedCredentials)
    {
        this.context = context;
        FirebaseApp temp = initFirebase(context, forcedCredentials);

        // A null app from initialization aborts construction, so every instance holds a usable
        // app.
        if(temp != null)
            this.app = temp;
        else
        {
            throw new ExceptionInInitializerError("Couldn't initialize Firebase");
        }
    }

    //Initializes Firebase with the forced values if set, otherwise with the google-services.json found in assets.
    //If neither is available, the default initialization is used
    private FirebaseApp initFirebase(Context context, FirebaseOptionsValues forcedValues)
    {
        FirebaseOptionsValues values = forcedValues;

        // Forced values win; the asset file is only parsed when none were given.
        if(values == null)
        {
            GoogleServiceJsonParser parser = new GoogleServiceJsonParser();
            FirebaseOptionsValues parsedValues = parser.serviceInAssets(context);

            if(parsedValues != null)
            {
                NotificationService.log(Log.DEBUG, "Found a google-services.json file. Using it to initialize");
                values = parsedValues;
            }
        }
        else
        {
            NotificationService.log(Log.DEBUG, "Using forced credentials");
        }

        if(values != null)
        {
            FirebaseOptions fireOptions = new FirebaseOptions.Builder()
                    .setApiKey(values.ApiKey)
                    .setApplicationId(values.AppId)
                    .setGcmSenderId(values.GcmSenderId)
                    .setDatabaseUrl(values.DatabaseUrl)
                    .setProjectId(values.ProjectId)
                    .setStorageBucket(values.StorageBucket)
                    .build();
            return FirebaseApp.initializeApp(context,fireOptions);
        }

        // Reached when neither forced nor parsed values exist.
        return FirebaseApp.initializeApp(context);
    }

    @Override
    public void register(final IRegisteredCallback callback)
    {
        FirebaseInstanceId instance = FirebaseInstanceId.getInstance(app);
        if(instance != null)
        {
            // Only success is handled: if the token request fails, nothing is stored and the
            // callback is never called.
            instance.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
            {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult)
                {
                    deviceToken = instanceIdResult.getToken();
                    RegistrationUtils.setRegistrationId(context, deviceToken, DEVICE_KEY);

                    callback.onRegistered();
                }
            });
        }
        else
        {
            NotificationService.log(Log.ERROR, "Firebase Instance Id is null. Check your implementation!");
        }
    }

    @Override
    public void unregister()
    {
        // deleteInstanceId blocks, so it runs on a new thread and this method returns before the
        // deletion finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    // The stored token goes first, so that a getDeviceToken call meanwhile cannot
                    // read it back into the field.
                    RegistrationUtils.setRegistrationId(context, null, DEVICE_KEY);
                    deviceToken = null;
                }
                catch (IOException e)
                {
                    // On failure both the cached and the stored token are kept.
                    NotificationService.log(Log.ERROR, "Error unregistering device", e);
                }
            }
        }).start();
    }

    @Override
    public String getDeviceToken()
    {
        // Lazily reloads from storage; stays null if no token was ever saved.
        if(deviceToken == null)
            deviceToken = RegistrationUtils.getRegistrationId(context, DEVICE_KEY);

        return deviceToken;
    }
}
