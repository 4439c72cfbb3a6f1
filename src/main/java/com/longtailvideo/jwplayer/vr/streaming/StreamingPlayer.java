package com.longtailvideo.jwplayer.vr.streaming;

/**
 * The streaming player as its owner hears it.
 */
public interface StreamingPlayer {

    interface Listener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(Exception error);
    }
}
