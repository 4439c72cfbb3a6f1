// Stand-in for ExoPlayer v1's PlayerControl (not served here): media-controller style control over an ExoPlayer.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {
    private final ExoPlayer exoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void seekTo(int timeMillis) {
        exoPlayer.seekTo(timeMillis);
    }

    public int getCurrentPosition() {
        return (int) exoPlayer.getCurrentPosition();
    }

    // -1 while the length is unknown.
    public int getDuration() {
        return (int) exoPlayer.getDuration();
    }

    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    // The stand-in engine loads no media, so nothing is buffered.
    public int getBufferPercentage() {
        return 0;
    }
}
