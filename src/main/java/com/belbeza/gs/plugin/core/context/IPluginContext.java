package com.belbeza.gs.plugin.core.context;

import android.app.Activity;

/**
 * What a plug-in needs from the game: its activity, and the ways back to it. The game hands its
 * implementation to the plug-ins.
 */
public interface IPluginContext {
    Activity getActivity();

    void event(PluginEvent event);

    void log(PluginLog log);

    void callback(PluginCallback callback);
}
