/*
 * Checks that deep links given to the game activity, at launch and through a new intent, are kept
 * in its static deeplinks list and sent to the game as DeeplinkCalled messages.
 */
package com.belbeza.wwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.lantatra.deeplink.MyUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void linkOnCreateAndOnNewIntentReachesTheGame() {
        // The list is static and outlives each activity, so it is cleared before launching.
        MyUnityPlayerActivity.deeplinks.clear();
        ActivityController<MyUnityPlayerActivity> controller = Robolectric.buildActivity(MyUnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("wwd://open/level1"))).setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wwd://open/level2")));
        // A MAIN intent carries no URI, and the assertions show it adds neither a link nor a
        // message.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));

        assertEquals(java.util.Arrays.asList("wwd://open/level1", "wwd://open/level2"), MyUnityPlayerActivity.deeplinks);
        assertEquals(java.util.Arrays.asList("gsUnitySystemServices.DeeplinkCalled(wwd://open/level1)",
                "gsUnitySystemServices.DeeplinkCalled(wwd://open/level2)"), RecordingContext.unityMessages());
    }
}
