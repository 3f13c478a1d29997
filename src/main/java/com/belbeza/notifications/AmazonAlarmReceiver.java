/*
 * Receiver chosen by NotificationService for the Amazon provider. It overrides both hooks of
 * AlarmReceiver: it builds a basic auto-cancelling notification, then posts it directly through
 * NotificationManager with the default sound and a blinking LED.
 */
package com.belbeza.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.belbeza.utils.ContextUtils;

public class AmazonAlarmReceiver extends AlarmReceiver
{
    @Override
    protected void setNotificationMessage(Context context, Notification notification, int id)
    {
        // Play the default sound and flash the LED when the notification is shown.
        notification.defaults |= Notification.DEFAULT_SOUND;
        // LED on and off times are in milliseconds, giving an even 200 ms blink.
        notification.ledOnMS = 200;
        notification.ledOffMS = 200;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    @Override
    protected NotificationCompat.Builder createNotificationBuilder(Context ctx, NotificationWrapper wrapper, PendingIntent pendingIntent)
    {
        // Looks up the small icon by the resource name GCMNotificationIcon, passing
        // Notifier.SMALL_ICON as the second argument.
        int smallIcon = ContextUtils.get(ctx).getDrawable("GCMNotificationIcon", Notifier.SMALL_ICON);

        // The channel id comes from the container; on API 26 and later, NotificationService checks
        // that this channel exists before scheduling.
        return new NotificationCompat.Builder(ctx, wrapper.container.channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(wrapper.container.alertTitle)
                .setContentText(wrapper.container.alertBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
    }
}
