package com.longtailvideo.jwplayer.vr.streaming;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;

/**
 * A player whose renderers come from a {@link RendererBuilder}. It hears the events of the
 * renderer chain the builder makes.
 */
public interface VideoPlayer extends BandwidthMeter.EventListener, ChunkSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener,
        StreamingDrmSessionManager.EventListener, TextRenderer {

    /**
     * Builds the renderers for one source and hands them to {@link #onRenderers} or
     * {@link #onRenderersError} on the main handler's thread.
     */
    interface RendererBuilder {
        void prepare(VideoPlayer player);

        void cancel();
    }

    Handler getMainHandler();

    Looper getPlaybackLooper();

    void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter);

    void onRenderersError(Exception e);
}
