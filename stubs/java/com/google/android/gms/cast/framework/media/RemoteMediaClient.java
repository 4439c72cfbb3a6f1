// Stand-in for Google Cast's RemoteMediaClient (not served here): keeps what was sent to the receiver and what it reports.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {
    private MediaInfo mediaInfo;
    private long position, duration;
    private boolean playing;
    private int idleReason;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        position = playPosition;
        duration = 0;
        playing = autoplay;
        idleReason = 0;
    }

    // For a run playing the receiver's part: where the stream is, its length, and why it stopped (0 = it has not).
    public void receiverStatus(long position, long duration, int idleReason) {
        this.position = position;
        this.duration = duration;
        this.idleReason = idleReason;
        if (idleReason != 0) playing = false;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void togglePlayback() {
        playing = !playing;
    }

    public void stop() {
        playing = false;
    }

    public void seek(long position) {
        this.position = position;
    }

    public long getApproximateStreamPosition() {
        return position;
    }

    public long getStreamDuration() {
        return duration;
    }

    public int getIdleReason() {
        return idleReason;
    }
}
