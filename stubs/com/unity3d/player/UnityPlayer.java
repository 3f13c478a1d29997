/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here). It keeps the activity
 * that hosts the game and writes each message meant for a game object to the Android log under
 * the tag "Unity", so a caller can read what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
