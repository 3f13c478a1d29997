package com.mivofen.ane;

/**
 * Android Native Extension supported versions.
 */
public enum ContextVersion {
    /**
     * Android Native Extension version 1.
     */
    LEGACY(1),
    /**
     * Android Native Extension version 2.
     */
    V2(2);

    private final int number;

    ContextVersion(final int number) {
        this.number = number;
    }
}
