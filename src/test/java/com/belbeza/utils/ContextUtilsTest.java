/*
 * Checks ContextUtils against the test app under Robolectric: configured properties and app
 * identity, the device id, the advertising id and first-run detection. Each test builds its own
 * ContextUtils on the Robolectric application instead of using a shared instance.
 */
package com.belbeza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContextUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void propertiesOfTheApp() {
        ContextUtils utils = new ContextUtils(app);
        // Values read from the app's configuration; the two-argument form returns the fallback for
        // a missing key.
        assertEquals("GOOGLE", utils.getProperty("SKProvider"));
        assertTrue(utils.getBooleanProperty("DLCAllowsCellularAccess"));
        assertEquals("fallback", utils.getProperty("Missing", "fallback"));
        assertEquals("wwd", utils.getAppID());
        assertEquals("WWD", utils.getApplicationName());
        app.getApplicationInfo().labelRes = 0; // a label given as plain text
        app.getApplicationInfo().nonLocalizedLabel = "World War";
        assertEquals("World War", utils.getApplicationName());
        assertEquals("1.0.0", utils.getInstallVersion());
        // A non-zero resource id means the drawable was found.
        assertNotEquals(0, utils.getDrawable("GCMNotificationIcon", "ic_gcm_notification"));
        assertEquals("com.lantatra.deeplink.MyUnityPlayerActivity", utils.getLaunchIntent().getComponent().getClassName());
    }

    @Test
    public void deviceIdHashesTheImeiWithTheAndroidId() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // A fixed IMEI and Android id make the expected hash fixed.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // SHA-1 of "356938035643809a1b2c3d4"
        assertEquals("108d73b101f504e1033a385a01d71347f7fd3e63", new ContextUtils(app).getDeviceId());
    }

    @Test
    public void advertisingIdIsLoadedOncePerDevice() throws Exception {
        String first = loadAdvertisingId(new ContextUtils(app));
        // 36 characters is the length of a UUID in text form.
        assertEquals(36, first.length());
        // A second instance gets the same id, so the id is kept for the device, not per instance.
        assertEquals(first, loadAdvertisingId(new ContextUtils(app)));
    }

    public static String loadAdvertisingId(ContextUtils utils) throws InterruptedException {
        // Starts the load and blocks on a latch the listener counts down, failing after 10
        // seconds; NotificationsTest also calls this, hence public.
        final CountDownLatch loaded = new CountDownLatch(1);
        utils.preloadAdvertisingId(new ContextUtils.AdvertisingIdListener() {
            @Override public void onFinished() { loaded.countDown(); }
        });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        assertTrue(utils.isAdvertisingIdEnabled());
        return utils.getAdvertisingId();
    }

    @Test
    public void firstRunAfterInstallAndAfterUpdate() throws Exception {
        ContextUtils install = new ContextUtils(app);
        install.checkFirstRunAfterInstall();
        install.checkFirstRunAfterUpdate();
        assertTrue(install.isFirstRunAfterInstall());
        assertFalse(install.isFirstRunAfterUpdate());

        // A second run of the same version counts as neither a first run after install nor one
        // after an update.
        ContextUtils again = new ContextUtils(app);
        again.checkFirstRunAfterInstall();
        again.checkFirstRunAfterUpdate();
        assertFalse(again.isFirstRunAfterInstall());
        assertFalse(again.isFirstRunAfterUpdate());

        // Changing the installed versionName makes the next instance see a first run after an
        // update, but not after install.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
        ContextUtils updated = new ContextUtils(app);
        updated.checkFirstRunAfterInstall();
        updated.checkFirstRunAfterUpdate();
        assertFalse(updated.isFirstRunAfterInstall());
        assertTrue(updated.isFirstRunAfterUpdate());
    }
}
