/*
 * Exposes a custom permission name as a compile-time string constant.
 */
package com.garrorel.recordradio;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.garrorel.chilloutradio.permission.C2D_MESSAGE";
    }
}
