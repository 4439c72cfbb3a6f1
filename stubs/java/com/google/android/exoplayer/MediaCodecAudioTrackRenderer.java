// Stand-in for ExoPlayer v1's MediaCodecAudioTrackRenderer (not served here): the audio renderer; it decodes nothing.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public interface EventListener {
    }

    /**
     * Drops every argument, whereas ExoPlayer's renderer reads samples from the given source.
     */
    public MediaCodecAudioTrackRenderer(ChunkSampleSource source, MediaCodecSelector selector, StreamingDrmSessionManager drm,
                                        boolean playClearSamplesWithoutKeys, Handler handler, EventListener listener,
                                        AudioCapabilities capabilities, int streamType) {
    }
}
