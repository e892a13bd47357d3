/*
 * Declares string constants for two app-specific permission names, grouped under a nested
 * permission class.
 */
package com.obnorio.application;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.obnorio.application.permission.MAPS_RECEIVE";

        public static final String C2D_MESSAGE = "com.obnorio.application.permission.C2D_MESSAGE";
    }
}
