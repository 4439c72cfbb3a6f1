/*
 * Holds one ExoPlayer and feeds it renderers that a renderer builder makes for each source, acting
 * as the video player that builders call back. setSource stops the previous source and starts a
 * Smooth Streaming build, which ends in onRenderers, which prepares the ExoPlayer, or in
 * onRenderersError, which goes to the owner's listener. ExoPlayer state changes go to the same
 * listener and can start the analytics tracker. The media controller drives playback through a
 * PlayerControl over the same ExoPlayer, and the analytics read position, duration and tracks
 * through the StreamPlayer methods.
 */
package com.longtailvideo.jwplayer.vr.streaming;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;
import com.longtailvideo.jwplayer.vr.analytics.AnalyticsTracker;
import com.longtailvideo.jwplayer.vr.controls.MediaControllerView;
import com.longtailvideo.jwplayer.vr.utils.BuildInfoUtil;
import com.longtailvideo.jwplayer.vr.utils.MediaUrlUtil;

/**
 * The player behind JWVrVideoView: one ExoPlayer, fed by a renderer builder for each source. It
 * reports its states to the view's listener and drives the view's media controller.
 */
public class UserAgentProvider implements VideoPlayer, StreamPlayer, ExoPlayer.Listener {

    /**
     * Used both for the package name in the user agent and as the context the renderer builder
     * gets.
     */
    private final Activity activity;
    /**
     * Receives every ExoPlayer state change and every renderer build error.
     */
    private final StreamingPlayer.Listener listener;
    /**
     * Bound to the activity's main looper; builders use it to post their results to that thread.
     */
    private final Handler mainHandler;
    private final ExoPlayer exoPlayer = new ExoPlayer();
    private final PlayerControl playerControl = new PlayerControl(exoPlayer);
    /**
     * Non-null only while a build is pending, so stop knows whether there is one to cancel.
     */
    private RendererBuilder rendererBuilder;
    private AnalyticsTracker analyticsTracker;
    /**
     * Records whether playback was wanted when onPause ran, so onResume restarts only that case.
     */
    private boolean resumeOnResume;

    public UserAgentProvider(Activity activity, MediaControllerView mediaController, StreamingPlayer.Listener listener) {
        this.activity = activity;
        this.listener = listener;
        mainHandler = new Handler(activity.getMainLooper());
        // Registers before any source is set, so no state change of the first source is missed.
        exoPlayer.addListener(this);
        mediaController.setPlayerControl(playerControl);
    }

    /**
     * Builds "<package> (Linux;Android <OS release>) JWPlayerVR/<SDK version>" from the context
     * and the device build.
     */
    public static String getUserAgent(Context context) {
        return context.getPackageName() + " (Linux;Android " + Build.VERSION.RELEASE + ") JWPlayerVR/"
                + BuildInfoUtil.getSdkVersionString(context);
    }

    /**
     * Replaces the current source. Only Smooth Streaming has a renderer builder; other content
     * types reach the listener as an error.
     */
    public void setSource(String url, int contentType, boolean autoStart) {
        // Cancels any build still running and stops the ExoPlayer, so the old source cannot reach
        // the player after the new one is set.
        stop();
        // Set before the build so an autostarted source plays as soon as it is ready; it is set
        // even when the type is refused below.
        exoPlayer.setPlayWhenReady(autoStart);
        if (contentType != MediaUrlUtil.TYPE_SS) {
            // The error reaches the listener on the caller's thread right away, not through the
            // main handler.
            onRenderersError(new IllegalArgumentException("No renderer builder for content type " + contentType + ": " + url));
            return;
        }
        rendererBuilder = new SmoothStreamingRendererBuilder(activity, getUserAgent(activity), url, null,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, false);
        // Returns at once; the result arrives later through onRenderers or onRenderersError.
        rendererBuilder.prepare(this);
    }

    public void setAnalyticsTracker(AnalyticsTracker analyticsTracker) {
        this.analyticsTracker = analyticsTracker;
    }

    public StreamPlayer getPlayer() {
        return this;
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void play() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    public void stop() {
        if (rendererBuilder != null) {
            rendererBuilder.cancel();
            rendererBuilder = null;
        }
        exoPlayer.stop();
    }

    /**
     * Playback paused by onPause starts again on onResume.
     */
    public void onPause() {
        // Keeps the current wish to play before clearing it, so pause and resume of the activity
        // keep the user's choice.
        resumeOnResume = exoPlayer.getPlayWhenReady();
        exoPlayer.setPlayWhenReady(false);
    }

    public void onResume() {
        // The flag is cleared on use, so a second onResume without an onPause between them changes
        // nothing.
        if (resumeOnResume) {
            resumeOnResume = false;
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public void release() {
        // Stops first so a pending build is cancelled before the ExoPlayer is released.
        stop();
        exoPlayer.release();
    }

    // VideoPlayer

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public Looper getPlaybackLooper() {
        return exoPlayer.getPlaybackLooper();
    }

    @Override
    public void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        // The build is done, so a later stop has nothing to cancel.
        rendererBuilder = null;
        // Playback starts once the renderers are ready if playWhenReady was set by setSource or
        // play.
        exoPlayer.prepare(renderers);
    }

    @Override
    public void onRenderersError(Exception e) {
        rendererBuilder = null;
        listener.onPlayerError(e);
    }

    // ExoPlayer.Listener

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // An autostarted source never goes through JWVrVideoView.play(), so tracking starts here.
        if (analyticsTracker != null && playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            analyticsTracker.startTracking(this);
        }
        listener.onPlayerStateChanged(playWhenReady, playbackState);
    }

    // StreamPlayer

    @Override
    public long getDuration() {
        // Each StreamPlayer query reads straight from the ExoPlayer, so values use its units and
        // its renderer and track indices.
        return exoPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public int getTrackCount(int renderer) {
        return exoPlayer.getTrackCount(renderer);
    }

    @Override
    public MediaFormat getTrackFormat(int renderer, int track) {
        return exoPlayer.getTrackFormat(renderer, track);
    }

    @Override
    public int getSelectedTrack(int renderer) {
        return exoPlayer.getSelectedTrack(renderer);
    }
}
