/*
 * Short-lived activity that starts a Google purchase or subscription flow on the static billing
 * manager, then hands the resulting activity result back to it and closes. Storekit.purchase
 * launches it with productId and isSubscription extras.
 */
package com.belbeza.gs.plugin.storekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class StorekitActivity extends Activity {
    private static final String LOG_TAG = "gs.StorekitActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "Initializing storekit intermediary activity.");
        // A missing extra defaults to false, which gives a one-time purchase.
        boolean isSubscription = this.getIntent().getBooleanExtra("isSubscription", false);
        if (isSubscription) {
            Storekit.getManager().subscribe(this, getIntent().getStringExtra("productId")); 
        } else {
            Storekit.getManager().purchase(this, getIntent().getStringExtra("productId"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded, whatever its outcome, before the activity closes itself.
        Storekit.getManager().handleActivityResult(requestCode, resultCode, data);
        finish();
    }

}
