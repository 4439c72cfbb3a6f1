// Stand-in for ExoPlayer v1's ExoPlayer (not served here): an engine that decodes nothing; it keeps the playback state and a position clock.
package com.google.android.exoplayer;

import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    // Plays on the thread that made it.
    private final Looper looper = Looper.myLooper();
    private final List<Listener> listeners = new ArrayList<>();
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    // elapsedRealtime when the clock last started, -1 while not playing.
    private long playingSince = -1;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public Looper getPlaybackLooper() {
        return looper;
    }

    // Nothing is loaded, so the player is ready as soon as it has its renderers.
    public void prepare(TrackRenderer... renderers) {
        this.renderers = renderers;
        update(playWhenReady, STATE_PREPARING);
        positionMs = 0;
        update(playWhenReady, STATE_READY);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        update(playWhenReady, state);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        if (playingSince >= 0) {
            playingSince = SystemClock.elapsedRealtime();
        }
    }

    public long getCurrentPosition() {
        return playingSince < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - playingSince;
    }

    // No media is read, so the length is never known.
    public long getDuration() {
        return UNKNOWN_TIME;
    }

    // One track for each renderer given; its format is unknown as no stream is read.
    public int getTrackCount(int renderer) {
        return renderer < renderers.length && renderers[renderer] != null ? 1 : 0;
    }

    public MediaFormat getTrackFormat(int renderer, int track) {
        return new MediaFormat(MediaFormat.NO_VALUE);
    }

    public int getSelectedTrack(int renderer) {
        return getTrackCount(renderer) > 0 ? 0 : -1;
    }

    public void stop() {
        update(playWhenReady, STATE_IDLE);
        renderers = new TrackRenderer[0];
    }

    public void release() {
        listeners.clear();
        stop();
    }

    private void update(boolean playWhenReady, int state) {
        positionMs = getCurrentPosition();
        boolean changed = playWhenReady != this.playWhenReady || state != this.state;
        this.playWhenReady = playWhenReady;
        this.state = state;
        playingSince = state == STATE_READY && playWhenReady ? SystemClock.elapsedRealtime() : -1;
        if (changed) {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }
}
