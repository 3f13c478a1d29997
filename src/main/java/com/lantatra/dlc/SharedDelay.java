/*
 * Produces a growing delay sequence for repeated checks, capped at one hour in milliseconds.
 */
package com.lantatra.dlc;

public class SharedDelay 
{
	private final int PROCESS_CHECK_START = 500;
	private final int PROCESS_CHECK_MAX = 3600000;
	private final int DELAY_MULTIPLIER = 4;

	private int processCheckDelay = 1;

	public void resetDelay() 
	{
		processCheckDelay = 1;
	}

	/**
	 * Starting from 1, the values run 500, 2000, 8000, 32000, 128000, 512000, 2048000, then
	 * 8192000, which is capped to 3600000 and stays there.
	 */
	public int getNextDelay() 
	{
		// Next value in sequence
		processCheckDelay *= (processCheckDelay == 1 ? PROCESS_CHECK_START : DELAY_MULTIPLIER);

		// in case of overflow
		if (processCheckDelay < 0 || processCheckDelay > PROCESS_CHECK_MAX)
			processCheckDelay = PROCESS_CHECK_MAX;

		return processCheckDelay;
	}
}
