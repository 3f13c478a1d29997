/*
 * Handles one incoming push. It either leaves it to the game and only sends a send-tracking event,
 * or it builds a system notification whose tap target depends on whether a URL came with the push,
 * sends the same tracking event, and posts it.
 */
package com.belbeza.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belbeza.notifications.container.NotificationModel;
import com.belbeza.utils.ContextUtils;

public class PushMessagesHandler {
    private static final String TAG = "Belbeza pushHandler";

    public static void processMessage(
            final Context ctx,
            final NotificationModel extras,
            final String pushId
    ) {
        // If the game handles the notification itself, only track it.
        // Otherwise, build a system notification and post it to the user.

        if (NotificationService.gameWillProcessNotification(extras)) {
            ServerNotification.get().sendPushTracking(ctx, pushId, ServerNotification.TRACK_EVENT_CD_SEND);
        } else {
            ContextUtils utils = ContextUtils.get(ctx);
            // Falls back to the app's name when the push has no title.
            final String title = extras.alertTitle == null
                    ? utils.getApplicationName()
                    : extras.alertTitle;
            final String text = extras.alertBody;

            // A push with no body is dropped without any tracking event.
            if (text == null || text.length() == 0) {
                NotificationService.log(Log.WARN, "Ignoring empty notification");
                return;
            }

            Intent notificationIntent;
            final String url = extras.bundle;

            // bundle carries the URL. Without one, a tap opens the app's launch intent; with one,
            // OpenPushActivity opens the URL.
            if (url == null) {
                notificationIntent = utils.getLaunchIntent();
            } else {
                notificationIntent = new Intent(
                        ctx,
                        OpenPushActivity.class
                );
                notificationIntent.putExtra("url", url);
            }

            // These keys match what OpenPushActivity and NotificationWrapper's Intent constructor
            // read. No version extra is set, so that constructor takes the texts from "alertTitle"
            // and "alertBody".
            notificationIntent.putExtra("pushid", pushId);
            notificationIntent.putExtra("alertTitle", title);
            notificationIntent.putExtra("alertBody", text);
            notificationIntent.putExtra("notification", true);
            notificationIntent.putExtra("userInfo", extras.userInfo);
            notificationIntent.putExtra("openApp", true);

            // Pushes with equal userInfo get the same id, so a later one replaces the earlier
            // notification. FLAG_CANCEL_CURRENT cancels the old PendingIntent with that request
            // code, so the new extras are the ones delivered.
            final int notificationId = extras.userInfo.hashCode();

            PendingIntent contentIntent = PendingIntent.getActivity(
                    ctx,
                    notificationId,
                    notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );

            Notification notification;
            NotificationCompat.Builder mBuilder = Notifier.createNotificationBuilder(
                    ctx,
                    contentIntent,
                    extras
            );

            mBuilder.setWhen(System.currentTimeMillis());
            notification = mBuilder.build();

            // Tracking is sent before the notification is posted.
            ServerNotification.get().sendPushTracking(ctx, pushId, ServerNotification.TRACK_EVENT_CD_SEND);

            Notifier.setNotificationMessage(ctx, notification, notificationId);
        }
    }
}
