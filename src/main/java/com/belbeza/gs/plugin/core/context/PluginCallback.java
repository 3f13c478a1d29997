/*
 * Carries an answer to the game, tied by callbackId to the call it answers, with a JSON payload in
 * data and an error text.
 */
package com.belbeza.gs.plugin.core.context;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

public class PluginCallback {
    public final long callbackId;
    public final JSONSerializable data;
    public final String error;

    public PluginCallback(long callbackId, JSONSerializable data, String error) {
        this.callbackId = callbackId;
        this.data = data;
        this.error = error;
    }
}
