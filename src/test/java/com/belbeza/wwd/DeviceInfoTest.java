/*
 * Checks DeviceInfo's answers for the installed app: target version, debuggable flag and
 * signature. The package is given one known signature first, so getSignature can be compared with
 * that signature's hashCode as text.
 */
package com.belbeza.wwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;

import com.belbeza.worldWarDoh.DeviceInfo;
import com.lantatra.deeplink.MyUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void valuesOfTheInstalledApp() {
        Activity activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        Signature signature = new Signature("3082025d308201c6a0030201020204");
        // Replaces the package's signatures with exactly this one before DeviceInfo reads them.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.belbeza.wwd").signatures =
                new Signature[] {signature};

        DeviceInfo info = new DeviceInfo();
        assertEquals("30 1", info.getTargetVersion(activity));
        assertFalse(info.isDebuggable(activity));
        assertEquals(Integer.toString(signature.hashCode()), info.getSignature(activity));
    }
}
