/*
 * Abstracts remote push registration and token lookup, with a callback fired when registration
 * completes.
 */
package com.belbeza.notifications;

public interface INotificationTokenManager
{
    interface IRegisteredCallback
    {
        void onRegistered();
    }

    void register(IRegisteredCallback callback);
    void unregister();
    String getDeviceToken();
}
