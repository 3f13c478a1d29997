/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.belbeza.wwd;

public final class Manifest {
    public static final class permission { public static final String C2D_MESSAGE="co.brainz.wwd.permission.C2D_MESSAGE"; }
}
