/*
 * Base class for native extension contexts that run under Unity. Its lifecycle hooks, dispose and
 * registerFunction are empty, for subclasses to override, and asyncFlashCall sends events to Unity
 * as one comma-joined string.
 */
package com.mivofen.ane;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public abstract class Context {
    protected boolean generateResponseObject = false;
    private final String name;

    public Context() {
        this(ContextVersion.LEGACY);
    }
	
	public Context(ContextVersion version) {
        super();
        // Keeps the simple class name, for example "DLC" for com.lantatra.dlc.DLC.
        name = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
	}

    public void dispose() {}
	
	public String getName() {
        return name;
    }
	
	protected void registerFunction(final String functionName) {}
	
	/**
	 * @param functionName Function name to call.
	 * @param args Parameters for the call
	 */
	public <T> void asyncFlashCall(final Class<T> tClass, final Object entity, final String functionName, final Object... args) {
		// tClass and entity are ignored. The args are joined with commas and a null becomes
		// "unityNullArg", so ("event_dlc_init_error", "DLC already started", -2, "default") gives
		// "event_dlc_init_error,DLC already started,-2,default".
		String currentArgs = "";
		for (int i = 0; i < args.length; ++i) {
            if (i > 0) {
                currentArgs += ",";
            }
			currentArgs += args[i] != null ? args[i].toString() : "unityNullArg";
		}
		// Every call goes to the "gsUnityDLC" object, whichever subclass sends it.
		UnityPlayer.UnitySendMessage("gsUnityDLC", functionName, currentArgs);
	}

    protected void initContext() {}

    public Activity getActivity() {
        // Reads Unity's current activity on each call rather than keeping one.
        return UnityPlayer.currentActivity;
    }

    public void onStart() {}

    public void onPause() {}

    public void onResume() {}

    public void onRestart() {}

    public void onStop() {}

    public void onDestroy() {}

}
