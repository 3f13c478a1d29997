/*
 * Prepares the device side of Play Store purchases for tests. installPlayStore makes the billing
 * bind intent resolve to the given StandInPlayStore and hands that object back as the bound
 * service. Once the game has started StorekitActivity, buyOnPlayStore builds that activity from
 * the started intent and feeds it the store's buy-screen answer. installPlayStore has to run
 * before the plug-in binds, or the bind finds no service.
 */
package com.belbeza.wwd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.StandInPlayStore;
import com.belbeza.gs.plugin.storekit.StorekitActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The device's part in store purchases: the Play Store installed, and its buy screen. */
public class Stores {
    public static void installPlayStore(StandInPlayStore store) {
        Application app = RuntimeEnvironment.getApplication();
        // Action and package together are the intent that both the resolve entry and the bind
        // mapping below are registered under.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding to that intent connects to this component and receives the store object as the
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
    }

    /** Starts StorekitActivity from the intent Storekit started, and hands it the buy screen's result. */
    public static void buyOnPlayStore(Activity game, StandInPlayStore store) {
        // Takes the oldest started intent off the queue, so it must be the one Storekit launched.
        Intent started = shadowOf(game).getNextStartedActivity();
        // setup() runs the activity up to resumed, which is where it starts the buy screen through
        // an intent sender.
        Activity storekitActivity = Robolectric.buildActivity(StorekitActivity.class, started).setup().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(storekitActivity).getLastIntentSenderRequest();
        if (request == null) return; // the store refused before its buy screen
        Instrumentation.ActivityResult result = store.answerBuyScreen();
        // Returns the store's answer under the request's own code, so StorekitActivity matches it
        // to the purchase it started.
        shadowOf(storekitActivity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
    }
}
