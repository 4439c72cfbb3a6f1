// Stand-in for ExoPlayer v1's StreamingDrmSessionManager (not served here): no DRM scheme is available here, so every one is refused.
package com.google.android.exoplayer.drm;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public class StreamingDrmSessionManager {
    public interface EventListener {
    }

    public StreamingDrmSessionManager(UUID uuid, Looper playbackLooper, MediaDrmCallback callback,
                                      HashMap<String, String> optionalKeyRequestParameters, Handler handler,
                                      EventListener listener) throws UnsupportedDrmException {
        throw new UnsupportedDrmException(1);
    }
}
