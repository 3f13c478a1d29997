package com.belbeza.notifications.container;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

/**
 * What the game receives of a notification: its userInfo, whether it came as a push, and whether
 * it opened the app.
 */
public class NotificationContainer extends JSONSerializable {
	public String userInfo;
	public boolean push;
	public boolean openApp;

	public NotificationContainer(String userInfo, boolean push)
	{
		this.userInfo = userInfo;
		this.push = push;
	}
}
