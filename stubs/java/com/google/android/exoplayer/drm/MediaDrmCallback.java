// Stand-in for ExoPlayer v1's MediaDrmCallback (not served here): the licence requests of a DRM session.
package com.google.android.exoplayer.drm;

public interface MediaDrmCallback {
}
