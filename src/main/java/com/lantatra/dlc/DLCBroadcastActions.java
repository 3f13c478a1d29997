/*
 * Action names for the broadcasts DLC listens to: init error, manifest ready and error, file ready
 * and error, finish and stop. DLC registers one receiver for all seven and branches on these
 * strings.
 */
package com.lantatra.dlc;

public class DLCBroadcastActions {
    public static final String DLC_FILE_ERROR_ACTION    = "com.lantatra.dlc.DLC_FILE_ERROR";
    public static final String DLC_FILE_READY_ACTION    = "com.lantatra.dlc.DLC_FILE_READY";
    public static final String DLC_FINISH_ACTION        = "com.lantatra.dlc.DLC_FINISH";
    public static final String DLC_INIT_ERROR_ACTION    = "com.lantatra.dlc.DLC_INIT_ERROR";
    public static final String DLC_MANIFEST_ERROR_ACTION= "com.lantatra.dlc.DLC_MANIFEST_ERROR";
    public static final String DLC_MANIFEST_READY_ACTION= "com.lantatra.dlc.DLC_MANIFEST_READY";
    public static final String DLC_STOP_ACTION          = "com.lantatra.dlc.DLC_STOP";
}
