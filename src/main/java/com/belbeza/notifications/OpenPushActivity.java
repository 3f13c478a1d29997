/*
 * Opened when a push that carries a URL is tapped. It sends an open-tracking event for the push id
 * and then opens the URL in whatever app handles ACTION_VIEW.
 */
package com.belbeza.notifications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class OpenPushActivity extends Activity {

	@Override
	protected void onStart() {
        super.onStart();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String pushId = extras.getString("pushid");
			if(pushId != null && !pushId.equals("")) {
				// The intent's extra is blanked while the local copy keeps the value, so a later
				// onStart neither tracks nor opens again.
				getIntent().putExtra("pushid", "");
                ServerNotification.get().sendPushTracking(this, pushId, ServerNotification.TRACK_EVENT_CD_OPEN);
			}
            
			String dynamicUrl = extras.getString("url");
			if (dynamicUrl != null && !dynamicUrl.equals("")) {
				getIntent().putExtra("url", "");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dynamicUrl));
				startActivity(intent);
			}
		}
	}
}
