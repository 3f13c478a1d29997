/*
 * Provides an INotificationTokenManager for setups with no push service. register only logs a
 * message and never invokes the callback, unregister does nothing, and the device token is always
 * null.
 */
package com.belbeza.notifications.amazon;

import android.util.Log;

import com.belbeza.notifications.INotificationTokenManager;
import com.belbeza.notifications.NotificationService;

/**
 * Token manager that does not register and has no device token.
 */
public class NullNotificationTokenManager implements INotificationTokenManager
{
		@Override
        public void register(INotificationTokenManager.IRegisteredCallback callback) {
            NotificationService.log(Log.INFO, "Registration not implemented!");
        }

        @Override
        public void unregister() {
        }

        @Override
        public String getDeviceToken() {
            return null;
        }
}
