/*
 * Lazily builds one shared DLC, running initContext only when it is first created, and returns
 * that same instance on later calls.
 */
package com.lantatra.dlc;

import com.mivofen.ane.Extension;

public class DLCFactory extends DLC {

    private static DLC activeInstance = null;

    public static DLC createInstance() {
        Extension.debug("DLCFactory.createInstance");
        if (DLCFactory.activeInstance == null) {
            activeInstance = new DLC();
            activeInstance.initContext();
        }
        return activeInstance;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static DLC getInstance() {
        return activeInstance;
    }


}
