/*
 * Handles an incoming Firebase message by wrapping its data payload in a NotificationWrapper,
 * storing the whole payload as JSON in the container's userInfo, and passing the container with
 * the payload's pushid to PushMessagesHandler.
 */
package com.belbeza.notifications.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.belbeza.notifications.NotificationService;
import com.belbeza.notifications.NotificationWrapper;
import com.belbeza.notifications.PushMessagesHandler;

import java.util.Collections;
import java.util.Map;

public class BelbezaFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        NotificationService.log(Log.DEBUG, "Remote messaged arrived from: " + remoteMessage.getFrom());

        // The read-only view keeps later code from altering the same map that is serialized below.
        Map<String, Object> data = Collections.unmodifiableMap(remoteMessage.getData());

        NotificationWrapper wrapper = new NotificationWrapper(data, true);
        Gson gson = new Gson();
        wrapper.container.userInfo = gson.toJson(data);

        // pushid is null when the payload has no such key.
        PushMessagesHandler.processMessage(this, wrapper.container, (String)data.get("pushid"));
    }
}
