/*
 * Shared VR constants: a null URL value and a false flag.
 */
package com.longtailvideo.jwplayer.vr;

/**
 * VR-specific constants
 */
public final class VrConstants {
    public static final String NO_URL = null;
    public static final Boolean DISABLED = false;

}
