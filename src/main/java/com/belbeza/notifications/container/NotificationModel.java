/*
 * Describes one local or push notification, with title, body, absolute fire time in milliseconds
 * and optional display extras. A null or empty channel id falls back to the default channel.
 */
package com.belbeza.notifications.container;

public class NotificationModel extends NotificationContainer {

	public static final String DEFAULT_NOTIFICATION_CHANNEL = "default-channel";

	public String alertAction;
	public String alertBody;
	public String alertTitle;
	public String channelId;
	public long fireDate;
	public long repeatInterval;
	public int color;
	public String bundle;
	public String largeImage;

	public NotificationModel(String userInfo, boolean push, String channelId, String alertTitle, String alertBody, long fireDate)
	{
		// The short form leaves action, image and bundle null and sets color to 0.
		this(userInfo, push, channelId, alertTitle, alertBody, fireDate, null, null, null, 0);
	}

	public NotificationModel(String userInfo, boolean push, String channelId, String alertTitle, String alertBody, long fireDate,
					  String alertAction, String largeImage, String bundle, int color) {
		super(userInfo, push);
		this.alertBody = alertBody;
		this.alertTitle = alertTitle;
		this.fireDate = fireDate;
		if (channelId == null || channelId.isEmpty()) {
			this.channelId = DEFAULT_NOTIFICATION_CHANNEL;
		} else {
			this.channelId = channelId;
		}

		// Set additional parameters
		this.largeImage = largeImage;
		this.bundle = bundle;
		this.alertAction = alertAction;
		this.color = color;
	}

	/**
	 * Derived only from fireDate, so notifications scheduled for the same fire time share an id.
	 */
	public int getId(){
		return (int) (fireDate / 1000);
	}
}
