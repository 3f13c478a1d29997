/*
 * An immutable event for IPluginContext.event: a type name with optional JSON data and error text,
 * where the shorter constructors leave the missing parts null.
 */
package com.belbeza.gs.plugin.core.context;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

public class PluginEvent {
    public final String type;
    public final JSONSerializable data;
    public final String error;

    public PluginEvent(String type) {
        this(type, null, null);
    }

    public PluginEvent(String type, JSONSerializable data) {
        this(type, data, null);
    }

    public PluginEvent(String type, JSONSerializable data, String error) {
        this.type = type;
        this.data = data;
        this.error = error;
    }
}
