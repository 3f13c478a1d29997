package com.belbeza.wwd;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;

import com.belbeza.worldWarDoh.DeviceInfo;
import com.lantatra.deeplink.MyUnityPlayerActivity;
import com.lantatra.providermanager.JudiManager;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game's part under Robolectric. It launches the game's activity with a VIEW
 * intent for the URL it is given (-Durl=...), calls the plug-ins, and prints what comes back and
 * what reaches UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String url = System.getProperty("url", "wwd://open/example");
        Activity activity = Robolectric.buildActivity(MyUnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        RecordingContext game = new RecordingContext(activity, true);
        // The device's part: the app as installed, with its signing certificate.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.belbeza.wwd").signatures =
                new Signature[] {new Signature("3082025d308201c6a0030201020204")};

        DeviceInfo info = new DeviceInfo();
        System.out.println("DeviceInfo target version: " + info.getTargetVersion(activity));
        System.out.println("DeviceInfo debuggable: " + info.isDebuggable(activity));
        System.out.println("DeviceInfo rooted: " + info.checkRoot(activity));
        System.out.println("DeviceInfo signature: " + info.getSignature(activity));
        System.out.println("JudiManager id: " + new JudiManager().getID(activity));

        for (String message : RecordingContext.unityMessages()) System.out.println("UnitySendMessage " + message);
    }
}
