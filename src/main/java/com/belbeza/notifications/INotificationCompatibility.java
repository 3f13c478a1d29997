/*
 * Lets the game say whether it will handle a notification itself.
 */
package com.belbeza.notifications;

import com.belbeza.notifications.container.NotificationContainer;

public interface INotificationCompatibility
{
    boolean gameWillProcessNotification(boolean isAppInBackGround, NotificationContainer container);
}
