package com.blogspot.garredex.btvib;

/*
 * Constants
 * Global debug flag
 */

public interface Constants {

    /**
     * Interface fields are implicitly static final; each class copies this into isDebug.
     */
    boolean DEBUG = false;

}
