// Stand-in for ExoPlayer v1's MediaCodecVideoTrackRenderer (not served here): the video renderer; it decodes nothing.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {
    public interface EventListener {
    }

    /**
     * Drops every argument, whereas ExoPlayer's renderer decodes the given source.
     */
    public MediaCodecVideoTrackRenderer(Context context, ChunkSampleSource source, MediaCodecSelector selector,
                                        int videoScalingMode, long allowedJoiningTimeMs, StreamingDrmSessionManager drm,
                                        boolean playClearSamplesWithoutKeys, Handler handler, EventListener listener,
                                        int maxDroppedFrameCountToNotify) {
    }
}
