/*
 * Turns a fired alarm broadcast into a system notification. The work runs on a background
 * AsyncTask, which rebuilds the notification data from the intent and picks a title and a launch
 * intent. It then asks NotificationService whether the game will handle the notification itself,
 * and only builds and posts one through Notifier when it will not. The two protected hooks at the
 * end let a subclass change how the notification is built and posted.
 */
package com.belbeza.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belbeza.notifications.container.NotificationModel;
import com.belbeza.utils.ContextUtils;

public class AlarmReceiver extends BroadcastReceiver
{
	private final String TAG = "Belbeza AlarmReceiver";

	@Override
	public void onReceive(final Context context,final Intent intent) {
		NotificationService.log(Log.DEBUG, "Received notification in AlarmReceiver class");
        // onReceive starts the AsyncTask and returns right away, so parsing and posting happen off
        // the main thread.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                scheduleNotification(context, intent);
                return null;
            }
        }.execute();
	}

	protected void scheduleNotification(Context context,Intent intent)
    {
		String extraData = intent.getStringExtra("extraData");
		NotificationWrapper notif;
		
		// Because && binds tighter than ||, a non-empty extraData string is used when present. An
		// intent whose notification flag is missing or false also takes the string constructor,
		// even with null or empty extraData. Only a flagged intent without extraData is parsed
		// from its separate extras.
		if(extraData != null && !extraData.equals("") || !intent.getBooleanExtra("notification", false))
        {
			notif = new NotificationWrapper(extraData);
		}
        else
        {
			notif = new NotificationWrapper(intent);
		}

        NotificationModel notification = notif.container;

        String notificationTitle;
        Intent notificationIntent;

        if(notification.alertTitle != null)
        {
            notificationTitle = notification.alertTitle;
        }
        else
        {
            // When the notification has no title, the application name is shown instead.
            notificationTitle = ContextUtils.get(context).getApplicationName();
        }

        if(notification.bundle != null && !notification.bundle.isEmpty())
        {
            // A non-empty bundle makes a tap open that package's launch activity instead of this
            // app's.
            notificationIntent = context.getPackageManager().getLaunchIntentForPackage(notification.bundle);
        }
        else
        {
            notificationIntent = ContextUtils.get(context).getLaunchIntent();
        }

        // NotificationService.cleanIntent later strips these keys from the activity intent once
        // getNotification has read them.
        notificationIntent.putExtra("alertTitle", notificationTitle);
        notificationIntent.putExtra("alertBody",	notification.alertBody);
        notificationIntent.putExtra("userInfo",	notification.userInfo);
        notificationIntent.putExtra("notification",	true);

        // When the game reports that it will process the notification, nothing is posted.
        if(!NotificationService.gameWillProcessNotification(notification))
        {
            notificationIntent.putExtra("openApp", true);

            // The notification id is the request code, so FLAG_UPDATE_CURRENT replaces the extras
            // of an earlier PendingIntent with the same id instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notification.getId(), notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            Notification androidNotification = createNotificationBuilder(context, notif, pendingIntent).build();
            setNotificationMessage(context, androidNotification, notification.getId());
        }
	}

    protected NotificationCompat.Builder createNotificationBuilder(Context ctx, NotificationWrapper wrapper, PendingIntent pendingIntent)
    {
        return Notifier.createNotificationBuilder(ctx, pendingIntent, wrapper.container);
    }

    protected void setNotificationMessage(Context context, Notification notification, int id)
    {
        Notifier.setNotificationMessage(context, notification, id);
    }
}
