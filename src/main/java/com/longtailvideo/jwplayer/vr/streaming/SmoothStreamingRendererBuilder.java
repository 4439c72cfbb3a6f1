/*
 * Builds the ExoPlayer renderers for a Smooth Streaming source and hands them to a VideoPlayer.
 * prepare creates a ManifestLoader that fetches and parses the manifest once on the player's main
 * looper. On success the loader sets up DRM if the manifest asks for it, builds video, audio and
 * text renderers that share one load control and one bandwidth meter, and passes them to
 * player.onRenderers. Fetch and DRM failures go to player.onRenderersError instead. cancel only
 * flags the loader, so a fetch already under way finishes, but its callbacks then do nothing.
 */
package com.longtailvideo.jwplayer.vr.streaming;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.smoothstreaming.DefaultSmoothStreamingTrackSelector;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifestParser;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;

public class SmoothStreamingRendererBuilder implements VideoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String manifestUrl;
    private final MediaDrmCallback drmCallback;

    private final int videoScalingMode;
    private final boolean filterHd;

    /**
     * Set by prepare and cleared by cancel.
     */
    private ManifestLoader loader;

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url, MediaDrmCallback drmCallback,
                                          int videoScalingMode, boolean filterHd) {
        this.context = context;
        this.userAgent = userAgent;
        // Appends the manifest path unless the URL already ends with it, compared without regard
        // to case: a URL ending .ism becomes .ism/Manifest, while one ending /manifest is kept as
        // it is.
        this.manifestUrl = Util.toLowerInvariant(url).endsWith("/manifest") ? url : url + "/Manifest";
        this.drmCallback = drmCallback;
        this.videoScalingMode = videoScalingMode;
        this.filterHd = filterHd;
    }

    @Override
    public void prepare(VideoPlayer player) {
        loader = new ManifestLoader(context, userAgent, manifestUrl, drmCallback, videoScalingMode,
                filterHd, player);
        loader.startLoading();
    }

    @Override
    public void cancel() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    private static final class ManifestLoader
            implements ManifestFetcher.ManifestCallback<SmoothStreamingManifest> {

        private final Context context;
        private final String userAgent;
        private final MediaDrmCallback drmCallback;
        private final int videoScalingMode;
        private final boolean filterHd;
        private final VideoPlayer player;
        private final ManifestFetcher<SmoothStreamingManifest> manifestFetcher;

        /**
         * Set by cancel; both callbacks check it first, so a canceled load never reaches the
         * player.
         */
        private boolean canceled;

        public ManifestLoader(Context context, String userAgent, String url, MediaDrmCallback drmCallback,
                              int videoScalingMode, boolean filterHd, VideoPlayer player) {
            this.context = context;
            this.userAgent = userAgent;
            this.drmCallback = drmCallback;
            this.videoScalingMode = videoScalingMode;
            this.filterHd = filterHd;
            this.player = player;
            SmoothStreamingManifestParser parser = new SmoothStreamingManifestParser();
            // Fetches with a plain HTTP source carrying the user agent; the same fetcher is later
            // given to all three chunk sources.
            manifestFetcher = new ManifestFetcher<>(url, new DefaultHttpDataSource(userAgent, null),
                    parser);
        }

        public void startLoading() {
            // Callbacks arrive on the player's main looper.
            manifestFetcher.singleLoad(player.getMainHandler().getLooper(), this);
        }

        public void cancel() {
            canceled = true;
        }

        // ManifestFetcher.ManifestCallback

        @Override
        public void onSingleManifestError(IOException e) {
            if (canceled) {
                return;
            }

            player.onRenderersError(e);
        }

        @Override
        public void onSingleManifest(SmoothStreamingManifest manifest) {
            if (canceled) {
                return;
            }

            Handler mainHandler = player.getMainHandler();
            // Uses one load control with 65536-byte allocator segments, shared by all three sample
            // sources, each of which adds its own buffer contribution.
            DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(65536));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, player);

            // Fixed renderer slots are used: video at 0, audio at 1 and text at 2. The same
            // numbers go to the sample sources as event source ids and set the positions in the
            // array below.
            int audioRendererIndex = 1;
            int textRendererIndex = 2;

            StreamingDrmSessionManager drmSessionManager = null;
            // Sets up DRM only when the manifest has a protection element; clear streams get a
            // null session manager.
            if (manifest.protectionElement != null) {
                // Refuses protected content below API 18 (Jelly Bean MR2) and reports it as an
                // error without building any renderers.
                if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    player.onRenderersError(new UnsupportedDrmException(1));
                    return;
                }
                try {
                    // Requests keys through drmCallback, with the session tied to the playback
                    // looper; the video and audio renderers both share this manager.
                    drmSessionManager = new StreamingDrmSessionManager(manifest.protectionElement.uuid,
                            player.getPlaybackLooper(), drmCallback, null, player.getMainHandler(), player);
                } catch (com.google.android.exoplayer.drm.UnsupportedDrmException e) {
                    player.onRenderersError(e);
                    return;
                }
            }

            DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);

            // Build the video renderer.
            SmoothStreamingChunkSource videoChunkSource = new SmoothStreamingChunkSource(manifestFetcher,
                    DefaultSmoothStreamingTrackSelector.newVideoInstance(context, true, false,
                            filterHd),
                    dataSource, new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter), 30000L);
            // The video buffer contribution of 13107200 is 200 segments of 65536 bytes, against 54
            // segments for audio and 2 for text. The video chunk source above adapts quality
            // through the bandwidth-driven evaluator, with a 30000 ms live-edge latency.
            ChunkSampleSource videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl,
                    13107200, mainHandler, player, 0);
            // Passes the constructor's scaling mode, a 5000 ms allowed joining time, true to allow
            // clear samples to play before keys are ready, and a count of 50 dropped frames before
            // the player is notified.
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
                    videoSampleSource, MediaCodecSelector.DEFAULT, videoScalingMode,
                    5000L, drmSessionManager, true, mainHandler,
                    player, 50);

            // Build the audio renderer.
            DefaultUriDataSource audioDataSource = new DefaultUriDataSource(context, bandwidthMeter,
                    userAgent);
            // Audio and text use fixed track selectors and no format evaluator, so they do not
            // adapt to bandwidth; each gets its own data source.
            SmoothStreamingChunkSource audioChunkSource = new SmoothStreamingChunkSource(manifestFetcher,
                    DefaultSmoothStreamingTrackSelector.newAudioInstance(), audioDataSource, null,
                    30000L);
            ChunkSampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource, loadControl,
                    3538944, mainHandler, player, audioRendererIndex);
            // Plays audio on the music stream and uses the device's reported audio capabilities.
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(audioSampleSource,
                    MediaCodecSelector.DEFAULT, drmSessionManager, true, mainHandler, player,
                    AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);

            // Build the text renderer.
            DefaultUriDataSource textDataSource = new DefaultUriDataSource(context, bandwidthMeter,
                    userAgent);
            SmoothStreamingChunkSource textChunkSource = new SmoothStreamingChunkSource(manifestFetcher,
                    DefaultSmoothStreamingTrackSelector.newTextInstance(), textDataSource, null,
                    30000L);
            ChunkSampleSource textSampleSource = new ChunkSampleSource(textChunkSource, loadControl,
                    131072, mainHandler, player, textRendererIndex);
            // Delivers text cues on the main looper.
            TrackRenderer textRenderer = new TextTrackRenderer(textSampleSource, player,
                    mainHandler.getLooper());

            // Invoke the callback.
            TrackRenderer[] renderers = new TrackRenderer[4];
            // The array has four slots, and only the first three are filled here, so the fourth
            // stays null.
            renderers[0] = videoRenderer;
            renderers[audioRendererIndex] = audioRenderer;
            renderers[textRendererIndex] = textRenderer;
            // Hands over the renderers together with the shared bandwidth meter.
            player.onRenderers(renderers, bandwidthMeter);
        }

    }
}
