/*
 * Keeps one process-wide SharedDelay for manifest checks and one for file checks, reached through
 * static methods by key.
 */
package com.lantatra.dlc;

import java.util.HashMap;
import java.util.Map;

public class SharedDelayHandler {

	public static String MANIFEST="manifest";
	public static String FILES="files";
	
	/**
	 * Created lazily on first use, with both delays registered at creation.
	 */
	private static SharedDelayHandler instance=null;
	private Map<String, SharedDelay> sharedDelayMap = new HashMap<String, SharedDelay>();
	
	private static SharedDelayHandler getInstance(){
		if(instance==null){
			instance=new SharedDelayHandler();
			instance.sharedDelayMap.put(MANIFEST, new SharedDelay());
			instance.sharedDelayMap.put(FILES, new SharedDelay());
		}
		return instance;
	}
	
	public static void resetDelay(String key){
		// Only MANIFEST and FILES are registered, so any other key gets null from the map and
		// fails on the call.
		getInstance().sharedDelayMap.get(key).resetDelay();
	}
	
	public static int getNextDelay(String key){
		return getInstance().sharedDelayMap.get(key).getNextDelay();
	}
	
}
