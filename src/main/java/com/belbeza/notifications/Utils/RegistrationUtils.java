/*
 * Caches a push registration token per key in the private "Belbeza.Registration" preferences, tied
 * to the app's version code. A token saved under a different version code is dropped on read, so
 * after an app update the caller gets null and must obtain a new token.
 */
package com.belbeza.notifications.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belbeza.notifications.NotificationService;

public class RegistrationUtils {
    
    private static final String PROPERTY_APP_VERSION = "appVersion";

    public static String getRegistrationId(Context context, String tokenKey) {
        final SharedPreferences prefs = getRegistrationPreferences(context);
        String registrationId = prefs.getString(tokenKey, null);
        if (registrationId == null) {
            return null;
        }
        NotificationService.log(Log.DEBUG, "RegistrationId: " + registrationId);
        // If the app version changed since the ID was saved, clear the registration ID.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != Integer.MIN_VALUE && registeredVersion != currentVersion) {
            // Removes the stale token so that later reads also return null until a new one is
            // saved.
            setRegistrationId(context, null, tokenKey);
            return null;
        }
        return registrationId;
    }
    
    /**
     * Sets the registration token, or removes it when regId is null.
     */
    public static void setRegistrationId(Context context, String regId, String tokenKey) {
        final SharedPreferences prefs = getRegistrationPreferences(context);
        int appVersion = getAppVersion(context);
        NotificationService.log(Log.DEBUG, "Saving regId on app version " + appVersion);

        final SharedPreferences.Editor editor = prefs.edit();

        if (regId == null) {
            editor.remove(tokenKey);
        } else {
            editor.putString(tokenKey, regId);
            // The version entry is shared by every tokenKey, so saving any token stamps the
            // current version for all of them. Removing a token leaves the version in place.
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
        }

        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a read right after this call sees the new value.
        editor.apply();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked lookup failure into an unchecked exception, which propagates out
            // of both getRegistrationId and setRegistrationId.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static SharedPreferences getRegistrationPreferences(Context context) {
        return context.getSharedPreferences("Belbeza.Registration", Context.MODE_PRIVATE);
    }
}
