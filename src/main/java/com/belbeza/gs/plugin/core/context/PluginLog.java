/*
 * An immutable log entry for IPluginContext.log, with a severity, a message, and optionally JSON
 * data and a throwable. Each shorter constructor passes null for the parts it lacks to the
 * four-argument one, so the receiver must accept null data and a null throwable.
 */
package com.belbeza.gs.plugin.core.context;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

public class PluginLog {
    /**
     * Listed from least to most severe.
     */
    public enum LogSeverity { DEBUG, INFO, WARN, ERROR }

    public final LogSeverity severity;
    public final String message;
    public final JSONSerializable data;
    public final Throwable throwable;

    public PluginLog(LogSeverity severity, String message) {
        this(severity, message, null, null);
    }

    public PluginLog(LogSeverity severity, String message, Throwable throwable) {
        this(severity, message, null, throwable);
    }

    public PluginLog(LogSeverity severity, String message, JSONSerializable data) {
        this(severity, message, data, null);
    }

    public PluginLog(LogSeverity severity, String message, JSONSerializable data, Throwable throwable) {
        this.severity = severity;
        this.message = message;
        this.data = data;
        this.throwable = throwable;
    }
}
