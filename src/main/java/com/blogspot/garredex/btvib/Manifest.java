/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.blogspot.garredex.btvib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.blogspot.garredex.btvib.permission.C2D_MESSAGE";
    }
}
