/*
 * Exposes the notification service to the game plugin layer through plain-typed calls, converting
 * between JSON strings and container objects with Gson. Each instance owns one NotificationService
 * built from the plugin context, optionally with Firebase option values. It passes itself to that
 * service as the compatibility hook. Scheduling calls build a NotificationWrapper and return the
 * container id that the game later passes to cancelPendingNotification. Notifications reach the
 * game through the plugin context callback, tagged with the id given at construction.
 */
package com.belbeza.notifications;

import com.google.gson.Gson;
import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginCallback;
import com.belbeza.notifications.container.NotificationChannelContainer;
import com.belbeza.notifications.container.NotificationContainer;
import com.belbeza.notifications.container.NotificationModel;
import com.belbeza.notifications.firebase.FirebaseOptionsValues;

import java.util.HashMap;
import java.util.Map;

public class UnityNotificationManager implements INotificationCompatibility
{
	private final NotificationService _notificationService;
	private final IPluginContext _context;
	/**
	 * Identifies the game-side callback, and every event sent through _context carries it.
	 */
	private final long _callbackId;
	private final Gson gson = new Gson();

	public UnityNotificationManager(IPluginContext ctx, long callbackId)
	{
		_context = ctx;
		_callbackId = callbackId;
		_notificationService = new NotificationService(ctx, this);
	}

	public UnityNotificationManager(IPluginContext ctx, long callbackId,
									String apiKey, String appId, String gcmSenderId, String databaseUrl,
									String projectId, String storageBucket)
	{
		_context = ctx;
		_callbackId = callbackId;
		FirebaseOptionsValues optionValues = new FirebaseOptionsValues(apiKey, appId, gcmSenderId,
								databaseUrl, projectId, storageBucket);
		_notificationService = new NotificationService(ctx, this, optionValues);
	}

	public int setNotification(long fireDate, String alertTitle, String alertBody, String channel,
							   String userInfo, String bundle, String imageSrc)
	{
		// fireDate is a delay in milliseconds from now, not an absolute time.
		NotificationWrapper notif = new NotificationWrapper(alertTitle, alertBody, channel, System.currentTimeMillis() + fireDate, userInfo, bundle);
		// A null or empty image source leaves the large image unset.
		if (imageSrc != null && !imageSrc.isEmpty()){
			notif.container.largeImage = imageSrc;
		}
		_notificationService.setLocalNotification(notif);
		return notif.container.getId();
	}

	/**
	 * interval is handed unchanged to the service as the repeat spacing. The first fire time uses
	 * the same relative delay as setNotification.
	 */
	public int setRepeatingNotification(long fireDate, String alertTitle, String alertBody,
										String channel, long interval, String userInfo, String bundle, String imageSrc)
	{
		NotificationWrapper notif = new NotificationWrapper(alertTitle, alertBody, channel, System.currentTimeMillis() + fireDate, userInfo, bundle);
		if (imageSrc != null && imageSrc.length() > 0){
			notif.container.largeImage = imageSrc;
		}
		_notificationService.setRepeatingLocalNotification(notif, interval);
		return notif.container.getId();
	}

	public void cancelPendingNotification(final int notificationId)
	{
		_notificationService.cancelLocalNotification(notificationId);
	}

	public void cancelAllNotifications()
	{
		_notificationService.cancelAllLocalNotifications();
	}

	public void clearShowingNotifications()
	{
		_notificationService.clearShowingNotifications();
	}

	public void registerForRemoteNotifications()
	{
		_notificationService.registerForRemoteNotifications();
	}

	public void unregisterForRemoteNotifications()
	{
		_notificationService.unregisterForRemoteNotifications();
	}

	public String getDeviceToken() {
		return _notificationService.getRegistrationToken();
	}

	/**
	 * Returns the service's current notification as JSON, or null when there is none.
	 */
	public String getNotification()
	{
		NotificationWrapper wrapper = _notificationService.getNotification();

		return wrapper == null ? null : wrapper.container.toJson();
	}

	public void setChannelGroup(String channel)
	{
		NotificationChannelContainer channelContainer = gson.fromJson(channel, NotificationChannelContainer.class);
		_notificationService.createNotificationChannel(channelContainer);
	}

	/**
	 * Parses the same channel JSON as setChannelGroup but always overwrites its id with the
	 * default channel id, so any supplied channelId is ignored.
	 */
	public void setDefaultChannelGroup(String channel)
	{
		NotificationChannelContainer channelContainer = gson.fromJson(channel, NotificationChannelContainer.class);
		channelContainer.channelId = NotificationModel.DEFAULT_NOTIFICATION_CHANNEL;
		_notificationService.createNotificationChannel(channelContainer);
	}

	public void deleteChannelGroup(String channel)
	{
		_notificationService.deleteChannel(channel);
	}

	/**
	 * Wraps the channel array under one key, producing JSON shaped like {"channels":[...]}.
	 */
	public String getNotificationChannels()
	{
		Map<String,NotificationChannelContainer[]> channelMap = new HashMap<>();
		channelMap.put("channels", _notificationService.getNotificationChannels());

		return gson.toJson(channelMap);
	}

	/**
	 * Returns true only when an activity exists and the app is in the foreground, and in that case
	 * forwards the notification to the game right away if it has userInfo. With no context or
	 * activity, or in the background, nothing is sent and false is returned.
	 */
	@Override
	public boolean gameWillProcessNotification(boolean inBackground, NotificationContainer notification)
	{
		if(_context == null || _context.getActivity() == null)
		{
			return false;
		}

		if (!inBackground) {
			// Only send userInfo event if the event is present and if the application
			// is not in the background.
			if(notification.userInfo != null)
			{
				sendEvent(notification);
			}

			return true;
		}

		return false;
	}

	public void sendEvent(NotificationContainer notification)
	{
		// The notification object itself is the callback payload, with no error value.
		_context.callback(new PluginCallback(_callbackId, notification, null));
	}

	private Map<String, Object> mapNotif(String userInfo, boolean push)
	{
		HashMap<String, Object> output = new HashMap<String, Object>();
		output.put("userInfo", userInfo);
		output.put("push", push);
		return output;
	}
}
