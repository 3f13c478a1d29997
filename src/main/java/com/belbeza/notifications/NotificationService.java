/*
 * Schedules, tracks and cancels local notifications with AlarmManager, and manages push
 * registration and Android notification channels for a plugin context. Each scheduled notification
 * is saved as a string in a private SharedPreferences file keyed by its id. The same id is the
 * PendingIntent request code, so cancelling rebuilds a matching PendingIntent from the id alone.
 * Alarms fire into AlarmReceiver or AmazonAlarmReceiver, chosen from the SKProvider property. That
 * receiver calls the static gameWillProcessNotification, which depends on the static context and
 * compatibility fields the constructor sets, so a service must be constructed first.
 */
package com.belbeza.notifications;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.notifications.amazon.NullNotificationTokenManager;
import com.belbeza.notifications.container.NotificationChannelContainer;
import com.belbeza.notifications.container.NotificationContainer;
import com.belbeza.notifications.error.InvalidNotificationChannelException;
import com.belbeza.notifications.firebase.FirebaseNotificationTokenManager;
import com.belbeza.notifications.firebase.FirebaseOptionsValues;
import com.belbeza.utils.ContextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationService implements INotificationTokenManager.IRegisteredCallback
{
	private static final String TAG = "Belbeza NotifService";

	/**
	 * Name of the SharedPreferences file that holds every scheduled notification, keyed by the id
	 * as a string.
	 */
	private static final String SCHEDULED_LOCAL_NOTIFICATION = "scheduledLocalNotifications";

	private ContextUtils utils;
	/**
	 * Filled lazily by getNotificationManagerForChannels and then reused.
	 */
	private NotificationManager notificationManager;

	private final INotificationTokenManager remoteNotifications;

    /**
     * Keys that cleanIntent removes from the activity intent after getNotification has read it.
     */
    private final String[] notificationExtras = { "fireDate", "userInfo", "alertBody", "alertTitle", "image", "pushid", "color", "openApp", "bundle", "notification" };

	/**
	 * Receiver class for every alarm intent. Scheduling and cancelling must use the same class, or
	 * the rebuilt PendingIntent will not match the scheduled one.
	 */
	private final Class<?> intentClass;

	/**
	 * Static so receivers and the static log methods can reach the plugin without an instance; it
	 * stays null until the constructor runs.
	 */
	private static IPluginContext _context;
    private static INotificationCompatibility compatibility;

	public NotificationService(IPluginContext context, INotificationCompatibility compatibility, FirebaseOptionsValues values)
	{
        // Writes the static field, so the most recently constructed service's hook is the one
        // receivers consult.
        this.compatibility = compatibility;
        _context = context;
		utils = ContextUtils.get(_context.getActivity().getBaseContext());
		intentClass = this.getAlarmReceiverClass();
        // On Amazon, push goes through a no-op token manager unless the EnableAmazonFirebase
        // property is true; every other provider uses Firebase.
        if(isAmazon() && !utils.getBooleanProperty("EnableAmazonFirebase"))
        {
            remoteNotifications = new NullNotificationTokenManager();
        }
        else
        {
            remoteNotifications = new FirebaseNotificationTokenManager(_context.getActivity().getBaseContext(), values);
        }
	}

    public NotificationService(IPluginContext context, INotificationCompatibility compatibility)
    {
        // Passes null Firebase options to the main constructor.
        this(context, compatibility, null);
    }

	private boolean isAmazon()
	{
		// Compares the required SKProvider property with AMAZON, ignoring case.
		return "AMAZON".equalsIgnoreCase(utils.getRequiredProperty("SKProvider"));
	}

	private Class<?> getAlarmReceiverClass()
	{
		return isAmazon() ? AmazonAlarmReceiver.class : AlarmReceiver.class;
	}

	public static boolean gameWillProcessNotification(NotificationContainer container)
	{
        // Returns false when no compatibility hook is set, so the receiver then posts the
        // notification itself.
        return compatibility != null && compatibility.gameWillProcessNotification(isAppInBackground(_context.getActivity().getBaseContext()), container);
	}

	@Override
	public void onRegistered()
	{
		// Tells the plugin host that push registration finished; this runs because the service
		// passes itself to register.
		_context.event(new PluginEvent("REGISTERED", null, null));
	}

	/**
	 * Starts by assuming the app is in the background. On API 21 and later, it clears that
	 * assumption if any foreground process lists this package. On older versions, it checks
	 * whether the top activity of the first running task belongs to this package.
	 */
	private static boolean isAppInBackground(final Context context)
	{
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && am != null)
        {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if(runningProcesses != null)
            {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses)
                {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    {
                        if (processInfo.pkgList != null)
                        {
                            for (String activeProcess : processInfo.pkgList)
                            {
                                if (activeProcess.equals(context.getPackageName()))
                                {
                                    isInBackground = false;
                                    // This break leaves only the inner package loop; the outer
                                    // loop keeps scanning, which cannot set the result back to
                                    // true.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
		}
		else if (am != null)
		{
			// getRunningTasks(1) asks for just the most recent task, whose top activity is
			// compared with this package.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (componentInfo.getPackageName().equals(context.getPackageName()))
			{
				isInBackground = false;
			}
		}

		return isInBackground;
	}

	public static void log(int level, String msg)
	{
		log(level, msg, null);
	}

	public static void log(int level, String msg, Throwable t)
	{
		// A null message is logged as the text NULL rather than passed on.
		if ( msg == null )
			msg = "NULL";

		// Until a service has been constructed, messages go straight to logcat under TAG with the
		// matching Log level.
		if (_context != null)
			_context.log(new PluginLog(parseSeverity(level), msg, t));
		else
		{
			switch ( level )
			{
				// VERBOSE and any unrecognised level fall to Log.v.
				default:
					Log.v(TAG, msg, t);
					break;
				case Log.DEBUG:
					Log.d(TAG, msg, t);
					break;
				case Log.INFO:
					Log.i(TAG, msg, t);
					break;
				case Log.WARN:
					Log.w(TAG, msg, t);
					break;
				case Log.ERROR:
					Log.e(TAG, msg, t);
					break;
			}
		}
	}

	private static PluginLog.LogSeverity parseSeverity( int level )
	{
		PluginLog.LogSeverity severity;
		switch ( level )
		{
			case Log.DEBUG:
			// VERBOSE and unrecognised levels share the DEBUG severity.
			default:
				severity = PluginLog.LogSeverity.DEBUG;
				break;
			case Log.INFO:
				severity = PluginLog.LogSeverity.INFO;
				break;
			case Log.WARN:
				severity = PluginLog.LogSeverity.WARN;
				break;
			case Log.ERROR:
				severity = PluginLog.LogSeverity.ERROR;
				break;
		}
		return severity;
	}
	/**
	 * Order matters: the channel is checked, the alarm intent is filled, old entries are pruned
	 * and this one is saved, and only then is the alarm set.
	 */
	public void setLocalNotification(NotificationWrapper notification)
	{
		Activity activity = _context.getActivity();

        // On API 26 and later, a channel id not found by notificationChannelExists logs an error
        // and throws InvalidNotificationChannelException before anything is saved or scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = notification.container.channelId;

            if (!this.notificationChannelExists(channelId))
            {
                String error = String.format("Notification channel %s does not exist!", channelId);
                log(Log.ERROR, error);
                throw new InvalidNotificationChannelException(channelId);
            }
        }

		Intent intent = new Intent(activity, intentClass);
		// The whole notification travels in the alarm intent's extras, which AlarmReceiver reads
		// back when the alarm fires.
		intent.putExtras(notification.toBundle());

		// Past one-shot entries are pruned before this one is stored.
		this.clearOldLocalNotifications();
		this.saveLocalNotification(notification);

		// With the id as the request code and FLAG_UPDATE_CURRENT, rescheduling the same id reuses
		// one PendingIntent. AlarmManager then replaces the earlier alarm instead of adding a
		// second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notification.container.getId(), intent,	PendingIntent.FLAG_UPDATE_CURRENT);
		this.setLocalNotification(notification.container.fireDate, pendingIntent);
	}

	/**
	 * triggerAtMs is wall-clock milliseconds since the epoch; RTC_WAKEUP wakes the device at that
	 * moment.
	 */
	private void setLocalNotification(long triggerAtMs, PendingIntent pendingIntent)
    {
        AlarmManager am = (AlarmManager) _context.getActivity().getSystemService(Context.ALARM_SERVICE);
        // From API 23 exact delivery is requested with setExact; below that, plain set is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
        }
        else
        {
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent);
        }
    }

	/**
	 * Same channel check as setLocalNotification, but it records repeatInterval in the saved entry
	 * and sets a repeating alarm.
	 */
	public void setRepeatingLocalNotification(NotificationWrapper notification, long repeatInterval)
	{
		Activity activity = _context.getActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = notification.container.channelId;

            if (!this.notificationChannelExists(channelId))
            {
                String error = String.format("Notification channel %s does not exist!", channelId);
                log(Log.ERROR, error);
                throw new InvalidNotificationChannelException(channelId);
            }
        }

		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(activity, intentClass);
		intent.putExtras(notification.toBundle());

		this.clearOldLocalNotifications();
		// A non-zero repeatInterval keeps the saved entry from being pruned as past.
		notification.container.repeatInterval = repeatInterval;
		this.saveLocalNotification( notification );

		// First fires at fireDate, then every repeatInterval milliseconds. AlarmManager treats
		// setRepeating alarms as inexact from API 19.
		am.setRepeating(AlarmManager.RTC_WAKEUP, notification.container.fireDate, repeatInterval, PendingIntent.getBroadcast(activity, notification.container.getId(),intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public void registerForRemoteNotifications()
	{
		// Passing this as the callback is what leads to onRegistered raising the REGISTERED event.
		remoteNotifications.register(this);
	}

	public void unregisterForRemoteNotifications()
	{
		remoteNotifications.unregister();
	}

	private void saveLocalNotification(NotificationWrapper notification)
	{
		SharedPreferences prefs = _context.getActivity().getSharedPreferences(SCHEDULED_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The id string is the preference key, so saving the same id again overwrites the earlier
		// entry.
		String notificationId = Integer.toString(notification.container.getId());
		String logString = String.format(Locale.ENGLISH, "Saving scheduled local notification. id: %s, fire date: %d", notificationId, notification.container.fireDate);
		log(Log.DEBUG, logString);
		editor.putString(notificationId, notification.stringify());
		// apply updates the in-memory preferences at once and writes to disk asynchronously.
		editor.apply();
	}

	/**
	 * Cancels by id alone, without the saved entry, and then deletes that entry.
	 */
	public void cancelLocalNotification(int id)
	{
		Activity activity = _context.getActivity();
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(activity, intentClass);
		// Intent equality ignores extras, so an empty intent for the same receiver class with the
		// same request code matches the scheduled PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, 0);
		am.cancel(pendingIntent);
		// Dropping the saved entry keeps the id out of getScheduledLocalNotifications.
		activity.getSharedPreferences(SCHEDULED_LOCAL_NOTIFICATION, Context.MODE_PRIVATE).edit().remove(Integer.toString(id)).apply();
	}

	public void cancelAllLocalNotifications()
    {
        Notifier.resetNumberOfNotifications();

		Activity activity = _context.getActivity();

		SharedPreferences prefs = activity.getSharedPreferences(SCHEDULED_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

		Map<String, ?> keys = prefs.getAll();

		for(Map.Entry<String, ?> entry : keys.entrySet())
		{
			// Each saved string is parsed only to recover its id, which is the request code.
			NotificationWrapper notification = new NotificationWrapper((String)entry.getValue());

			Intent intent = new Intent(activity, intentClass);
			PendingIntent sender = PendingIntent.getBroadcast(activity, notification.container.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

			am.cancel(sender);
			log(Log.DEBUG, "Cancelling all local notifications, current with key "+entry.getKey());

			editor.remove(entry.getKey());
		}

		// All removals are committed together after the loop, so the file is empty afterwards.
		editor.apply();
	}

	public String getRegistrationToken()
	{
		return remoteNotifications.getDeviceToken();
	}


	/**
	 * Reads a notification from the intent that launched the activity, reports push opens, and
	 * strips the notification keys so a later call returns nothing. It returns null when no
	 * notification with userInfo is present.
	 */
	public NotificationWrapper getNotification()
    {
        Intent intent = _context.getActivity().getIntent();

        // A pushid extra marks a launch from a remote push; a non-empty one is reported to
        // ServerNotification as an open event.
        String pushID = (intent.getExtras() != null ? intent.getExtras().getString("pushid") : null);

        if(pushID != null && !pushID.isEmpty())
        {
            ServerNotification.get().sendPushTracking(_context.getActivity(), pushID, ServerNotification.TRACK_EVENT_CD_OPEN);
        }

        NotificationWrapper notification = null;

		if (intent.hasExtra("userInfo"))
        {
			log(Log.DEBUG, intent.getStringExtra("userInfo"));

            // A push that can be rebuilt from the intent extras is flagged as push. Anything else
            // is parsed as a local notification.
            if(pushID != null && NotificationWrapper.canBuildFromIntent(intent))
            {
                notification = new NotificationWrapper(intent);
                notification.container.push = true;
            }
            else
            {
                notification = processLocalNotification(intent);
            }
		}
		
		// Clean up the intent so the notification isn't processed again.
        this.clearOldLocalNotifications();
		this.cleanIntent(intent);

		// Notifications without userInfo are dropped, so callers get null for launches that
		// carried no payload.
		if(notification == null || notification.container.userInfo == null)
		{
            notification = null;
		}

		return notification;
	}

    /**
     * hasExtra is true even when extraData holds null, so the string constructor is chosen
     * whenever the key is present at all.
     */
    private NotificationWrapper processLocalNotification(Intent intent)
    {
        NotificationWrapper notification;

        String extraData = intent.getStringExtra("extraData");

        if(intent.hasExtra("extraData"))
        {
            notification = new NotificationWrapper(extraData);
        }
        else
        {
            notification = new NotificationWrapper(intent);
        }

        return notification;
    }


	private void cleanIntent(Intent intent)
	{
		// Clean the intent so it doesn't pick up on the notification keys and try to do it again.
		if (intent.getExtras() != null)
		{
			for(String n : this.notificationExtras)
			{
				if (intent.hasExtra(n))
				{
					intent.removeExtra(n);
				}
			}
		}
	}

	/**
	 * Removes saved one-shot entries whose fire time has come. The test is >=, so an entry whose
	 * fireDate equals the current millisecond is removed too.
	 */
	public void clearOldLocalNotifications()
	{
        SharedPreferences prefs = _context.getActivity().getSharedPreferences(SCHEDULED_LOCAL_NOTIFICATION,	Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Date currentDate = new Date();

        Map<String, ?> keys = prefs.getAll();

        // Removals go through the editor, not through the map returned by getAll, and are applied
        // once after the loop.
        for (Map.Entry<String, ?> entry : keys.entrySet())
        {
            NotificationWrapper notification = new NotificationWrapper((String) entry.getValue());

            // A repeating notification stays saved, so that it can still be cancelled.
            if (notification.container.repeatInterval == 0 && currentDate.getTime() >= notification.container.fireDate)
            {
                log(Log.DEBUG, "Removing old local notification with key " + notification.container.getId());
                editor.remove(entry.getKey());
            }
        }

        editor.apply();
	}

	public List<?> getScheduledLocalNotifications()
	{
		// Pruning first means the list holds only future one-shot notifications and all repeating
		// ones.
		clearOldLocalNotifications();
		List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
		SharedPreferences prefs = _context.getActivity().getSharedPreferences(SCHEDULED_LOCAL_NOTIFICATION,	Context.MODE_PRIVATE);

		Map<String, ?> keys = prefs.getAll();

		for(Map.Entry<String, ?> entry : keys.entrySet())
		{
			NotificationWrapper notif = new NotificationWrapper((String)entry.getValue());
			// Each entry is returned in the map form produced by getMap, in the preference map's
			// iteration order.
			notifications.add(notif.getMap());
		}

		return notifications;
	}

	public void clearShowingNotifications()
	{
		NotificationManager nm = (NotificationManager)_context.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes this app's notifications that are showing now; alarms still scheduled are not
		// affected.
		nm.cancelAll();
	}

	@TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel(NotificationChannelContainer container)
    {
	    // On Amazon or below API 26 the manager is null and nothing is created.
	    NotificationManager notificationManager = this.getNotificationManagerForChannels();

        if(notificationManager != null)
        {
            NotificationChannel channel = container.generateChannel();
            NotificationChannelGroup group = container.generateGroup();
            // A group, when given, gets its id set on the channel and is registered first, so the
            // channel is created already inside it.
            if (group != null)
            {
                channel.setGroup(group.getId());
                notificationManager.createNotificationChannelGroup(group);
            }

            notificationManager.createNotificationChannel(channel);

            log(Log.DEBUG, String.format("Created channel %s", container.toJson()));
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void deleteChannel(String channelId)
    {
        NotificationManager notificationManager = this.getNotificationManagerForChannels();

        if(notificationManager != null)
        {
            // On Amazon or below API 26 this does nothing and logs nothing.
            notificationManager.deleteNotificationChannel(channelId);
            log(Log.DEBUG, String.format("Deleted channel with id %s", channelId));
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public NotificationChannelContainer[] getNotificationChannels()
    {
        NotificationManager notificationManager = this.getNotificationManagerForChannels();

        if(notificationManager != null)
        {
            ArrayList<NotificationChannelContainer> channelContainers = new ArrayList<>();

            // Each grouped channel finds its group name by a linear scan of all groups; a group id
            // with no match leaves the name null.
            for (NotificationChannel channel : notificationManager.getNotificationChannels())
            {
                String groupId = channel.getGroup();
                String channelGroupName = null;

                if(groupId != null)
                {
                    for (NotificationChannelGroup group : notificationManager.getNotificationChannelGroups())
                    {
                        if (group.getId().equals(groupId))
                        {
                            channelGroupName = group.getName().toString();
                            break;
                        }
                    }
                }

                NotificationChannelContainer container = new NotificationChannelContainer(
                        channel.getId(),
                        channel.getName().toString(),
                        channel.getDescription(),
                        groupId,
                        channelGroupName);

                channelContainers.add(container);
            }

            return channelContainers.toArray(new NotificationChannelContainer[channelContainers.size()]);
        }

        // Returns null, not an empty array, when the manager is unavailable.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private boolean notificationChannelExists(String channelId)
    {
        NotificationManager notificationManager = this.getNotificationManagerForChannels();

        if(notificationManager != null)
        {
            for (NotificationChannel channel : notificationManager.getNotificationChannels())
            {
                if(channel.getId().equals(channelId))
                {
                    return true;
                }
            }
        }

        // Also false whenever getNotificationManagerForChannels returns null.
        return false;
    }

    /**
     * Returns the cached manager only on API 26 and later for non-Amazon providers; otherwise it
     * returns null, which each channel method handles as a case where it does nothing.
     */
    private NotificationManager getNotificationManagerForChannels()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isAmazon())
        {
            if(this.notificationManager == null)
            {
                this.notificationManager = _context.getActivity().getSystemService(NotificationManager.class);
                if(this.notificationManager == null)
                {
                    log(Log.ERROR, "Couldn't create a NotificationManager");
                    return null;
                }
            }

            return this.notificationManager;
        }

        return null;
    }

}
