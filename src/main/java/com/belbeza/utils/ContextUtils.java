/*
 * Gathers app and device information from an Android Context: manifest meta-data read once at
 * construction, device and advertising identifiers, version and label, and first-run flags kept in
 * the GCMInfo shared preferences. A static instance is created on the first get call and reused.
 * The advertising id is loaded on a background thread by preloadAdvertisingId, and its getters
 * return defaults until the listener reports completion. checkFirstRunAfterInstall must run before
 * checkFirstRunAfterUpdate, since the update check reads the install flag.
 */
package com.belbeza.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belbeza.notifications.NotificationService;

import java.lang.reflect.Method;

public class ContextUtils
{
    private final String TAG = "Belbeza ContextUtils";

    /**
     * Created by the first get call; later calls return it whatever context they pass.
     */
    private static ContextUtils instance;

    private final Context context;
    private final Bundle properties;
    private String advertisingId = "";
    /**
     * Starts as true so isAdvertisingIdEnabled reports false until the id has been loaded.
     */
    private boolean advertisingIdDisabled = true;
    private boolean isFirstRunAfterInstall;
    private boolean isFirstRunAfterUpdate;

    public static ContextUtils get(Context context)
    {
        if(instance == null)
            instance = new ContextUtils(context);
        return instance;
    }
    public ContextUtils(Context context)
    {
        this.context = context;
        this.properties = readProperties();
    }

    public Bundle getProperties() { return this.properties; }

    public String getProperty(String name)
    {
        Object prop = properties.get(name);
        // Any stored type is turned into trimmed text, so an integer meta-data value 5 yields "5";
        // null when the key is absent.
        return prop == null ? null : String.valueOf(prop).trim();
    }

    public boolean getBooleanProperty(String name)
    {
        // Bundle.getBoolean gives false for a missing or non-boolean key.
        return properties.getBoolean(name);
    }

    public String getRequiredProperty(String name)
    {
        return getProperty(name);
    }

    private Bundle readProperties()
    {
        Bundle metaData = null;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try
        {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            metaData = info.metaData;
        }
        catch (NameNotFoundException e)
        {
            NotificationService.log(Log.DEBUG, "Properties do not exist" + e.toString(), e);
        }
        // An empty Bundle stands in for missing meta-data, so property lookups never meet a null
        // bundle.
        return metaData != null ? metaData : new Bundle();
    }

    public String getLegacyDeviceId()
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    public String getDeviceId()
    {
        String secureAndroidId = getLegacyDeviceId();
        String pureIdValue = getIMEI();

        // Falls back to the build serial when no IMEI can be read.
        if (pureIdValue == null)
        {
            pureIdValue = Build.SERIAL;
        }

        if (pureIdValue != null)
        {
            try
            {
                // The IMEI or serial is joined with ANDROID_ID and passed to Encrypt.SHA1; if that
                // throws, the plain ANDROID_ID is returned.
                secureAndroidId = Encrypt.SHA1(pureIdValue + secureAndroidId);
            }
            catch (Exception e)
            {
                NotificationService.log(Log.WARN, "Can't encrypt SHA1 value");
            }
        }

        return secureAndroidId;
    }

    public void preloadAdvertisingId(final AdvertisingIdListener listener)
    {
        Thread thr = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {

                    // Reflection keeps the advertising id client optional: when its class is
                    // absent, the lookup throws and is logged at debug level.
                    Class<?> adClientClass = Class
                            .forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Class<?>[] argsTypes = new Class[1];
                    argsTypes[0] = Context.class;

                    Method method = adClientClass
                            .getDeclaredMethod("getAdvertisingIdInfo", argsTypes);

                    // Static method, so no receiver object is passed.
                    Object returnValue = method.invoke(null, context);
                    if (returnValue != null)
                    {
                        Class<?> adInfoClass = returnValue.getClass();
                        Method getIdMethod = adInfoClass.getDeclaredMethod("getId");
                        advertisingId = (String) getIdMethod.invoke(returnValue);

                        Method limitAdTrackingMethod = adInfoClass
                                .getDeclaredMethod("isLimitAdTrackingEnabled");
                        // The limit-ad-tracking setting decides isAdvertisingIdEnabled.
                        advertisingIdDisabled = (Boolean) limitAdTrackingMethod.invoke(returnValue);

                        NotificationService.log(Log.DEBUG, "advertisingId: " + advertisingId);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    NotificationService.log(Log.WARN, "Illegal Argument Exception. Cannot retrieve Advertising Id. " + e, e);
                }
                catch (Throwable e)
                {
                    NotificationService.log(Log.DEBUG, "Cannot retrieve Advertising Id. " + e, e);
                }
                // Reached after success or any caught failure, so the listener always hears back.
                listener.onFinished();
            }
        });
        thr.start();
    }

    public String getAdvertisingId()
    {
        return advertisingId;
    }

    public boolean isAdvertisingIdEnabled()
    {
        return !advertisingIdDisabled;
    }

    public interface AdvertisingIdListener
    {
        public void onFinished();
    }

    public String getInstallVersion()
    {
        PackageManager pm = this.context.getPackageManager();
        String packageName = this.context.getPackageName();
        String version = null;
        try
        {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            version = info.versionName;
        }
        catch (NameNotFoundException e)
        {
        }
        // null when the package info cannot be found.
        return version;
    }

    public String getIMEI()
    {
        String deviceId;
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        }
        catch (Exception e)
        {
            // Any exception while reading it makes the result null.
            deviceId = null;
            NotificationService.log(Log.DEBUG, "Error trying to obtain IMEI. " + e.getMessage(), e);
        }
        return deviceId;
    }

    public String getAppID()
    {
        return getRequiredProperty("SGNAppID");
    }

    public String getApplicationName()
    {
        int stringId = context
                .getApplicationInfo().labelRes;
        // With no label resource, the non-localized label text is used instead.
        return stringId == 0 ? String.valueOf(context.getApplicationInfo().nonLocalizedLabel) : context.getString(stringId);
    }

    public String getProperty(String name, String dflt)
    {
        String rv = getProperty(name);
        return rv != null ? rv : dflt;
    }

    public int getDrawable(String name, String dflt)
    {
        String val = getProperty(name, dflt);
        // Resolves the property, or the default name, to a drawable id in this package;
        // getIdentifier returns 0 if none matches.
        return context.getResources().getIdentifier(val, "drawable",
                context.getPackageName());
    }

    public Intent getLaunchIntent()
    {
        return context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
    }

    public String getDeviceToken()
    {
        final SharedPreferences prefs = context
                .getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
        // Reads the same GCMInfo preferences file that holds the first-run keys.
        return prefs.getString("id", null);
    }

    public void checkFirstRunAfterInstall()
    {
        SharedPreferences preferences = context.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // The key's presence, not its value, marks later runs: on first launch it is absent, so
        // the flag is true, and every later call finds it and stores false.
        isFirstRunAfterInstall = !preferences.contains("isFirstRunAfterInstall");
        editor.putBoolean("isFirstRunAfterInstall", isFirstRunAfterInstall);
        editor.apply();
    }

    public void checkFirstRunAfterUpdate()
    {
        SharedPreferences preferences = context.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        String versionName = getInstallVersion();
        // True only when a previous version was stored, differs from the current one ignoring
        // case, and this is not the first install run; e.g. stored 1.0 and now 1.1 gives true,
        // while a first launch has no stored version and gives false.
        isFirstRunAfterUpdate = preferences.contains("lastVersionName")
                && !(versionName.equalsIgnoreCase(preferences.getString("lastVersionName", "")))
                && !isFirstRunAfterInstall;
        // Storing the current version makes the next launch of the same version report false.
        editor.putString("lastVersionName", versionName);
        editor.apply();
    }

    public boolean isFirstRunAfterInstall()
    {
        return isFirstRunAfterInstall;
    }

    public boolean isFirstRunAfterUpdate()
    {
        return isFirstRunAfterUpdate;
    }
}
