// Stand-in for ExoPlayer v1's UnsupportedDrmException (not served here): DRM content that cannot be played.
package com.google.android.exoplayer.drm;

public class UnsupportedDrmException extends Exception {
    public final int reason;

    public UnsupportedDrmException(int reason) {
        super("Unsupported DRM, reason " + reason);
        this.reason = reason;
    }
}
