package com.longtailvideo.jwplayer.vr.streaming;

import com.google.android.exoplayer.MediaFormat;

/**
 * What the analytics read from a playing stream. Times are in milliseconds; a duration of -1 is
 * unknown.
 */
public interface StreamPlayer {

    long getDuration();

    long getCurrentPosition();

    int getTrackCount(int renderer);

    MediaFormat getTrackFormat(int renderer, int track);

    int getSelectedTrack(int renderer);
}
