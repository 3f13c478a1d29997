package com.lantatra.dlc.task;

/**
 * A unit of work in a DLC's queue; lower priorities run first.
 */
public interface ITask {
	int getPriority();

	void setPriority(int priority);

	Object getData();

	String getType();

	void execute(ITaskCallback callback);
}
