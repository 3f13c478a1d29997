/*
 * Holds a log message and, when a throwable is given, its stack frames flattened to one string for
 * JSON serialization.
 */
package com.belbeza.notifications.container;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

import java.util.Arrays;

public class LogMessage extends JSONSerializable {
	public String message;
	public String stackTrace;

	public LogMessage(String message, Throwable throwable)
	{
		this.message = message;
		if (throwable != null) {
			stackTrace = Arrays.toString(throwable.getStackTrace());
		}
	}
}
