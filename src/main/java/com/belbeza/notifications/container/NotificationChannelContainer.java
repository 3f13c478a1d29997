/*
 * Carries notification channel settings to and from JSON and turns them into Android channel and
 * channel group objects, which exist only on API 26 and later.
 */
package com.belbeza.notifications.container;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

public class NotificationChannelContainer extends JSONSerializable {

	public String channelId;
	public String channelName;
	public String channelDescription;
	public String channelGroupId;
	public String channelGroupName;

	public NotificationChannelContainer(String channelId, String channelName, String channelDescription,
										String channelGroupId, String channelGroupName)
	{
		this.channelId = channelId;
		this.channelName = channelName;
		this.channelDescription = channelDescription;
		this.channelGroupId = channelGroupId;
		this.channelGroupName = channelGroupName;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public NotificationChannel generateChannel()
	{
		// Every channel is created with default importance, and an empty or null description is
		// left unset.
		NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
		if (channelDescription != null && !channelDescription.isEmpty())
		{
			channel.setDescription(channelDescription);
		}
		return channel;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public NotificationChannelGroup generateGroup()
	{
		// Returns null unless both group id and group name are non-empty, so callers must treat
		// the group as optional.
		NotificationChannelGroup group = null;
		if (channelGroupId != null && !channelGroupId.isEmpty() &&
				channelGroupName != null && !channelGroupName.isEmpty())
		{
			group = new NotificationChannelGroup(channelGroupId, channelGroupName);
		}
		return group;
	}

}
