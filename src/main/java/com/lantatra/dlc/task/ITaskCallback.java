package com.lantatra.dlc.task;

public interface ITaskCallback {
	void onFinished();

	/**
	 * A null message asks for a retry; any other message ends the task.
	 */
	void onError(String message, int errorCode);
}
