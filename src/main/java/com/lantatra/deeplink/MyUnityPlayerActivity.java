/*
 * Handles VIEW intents that open this Unity activity, both the one it is launched with and any
 * that arrive while it is already running. It records each link's data string in a shared list and
 * forwards it to a Unity object as a message.
 */
package com.lantatra.deeplink;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class MyUnityPlayerActivity extends UnityPlayerActivity {

  /**
   * Every link received so far, in arrival order; nothing in this class removes entries.
   */
  public static final List<String> deeplinks =
      new ArrayList<String>();
      /**
       * The Unity object and method that receive each link through UnitySendMessage; they are not
       * final, so they can be reassigned before a link arrives.
       */
      public static String gameObject = "gsUnitySystemServices";
      public static String deeplinkMethod = "DeeplinkCalled";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    onDeeplink(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
    onDeeplink(intent);
	}

  protected void onDeeplink(Intent intent) {
      // Intents whose action is not VIEW, or that carry no data string, are ignored.
      if (Intent.ACTION_VIEW.equals(intent.getAction())) {
          String deeplinkDataString = intent.getDataString();
          if (deeplinkDataString != null) {
            deeplinks.add(deeplinkDataString);
            UnityPlayer.UnitySendMessage(gameObject, deeplinkMethod, deeplinkDataString);
          }
      }
  }
}
