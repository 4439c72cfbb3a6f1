// Stand-in for JW Player core's media VideoPlayer (not served here): one media item on the ExoPlayer stand-in's clock;
// it ends, on the main thread, when the clock reaches the length it was given.
package com.longtailvideo.jwplayer.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPlayer implements ExoPlayer.Listener {
    public interface Listener {
        void onStateChanged(boolean playWhenReady, int state);

        void onVideoSizeChanged(int width, int height);

        void onError(Exception e);
    }

    public final String url;
    public final boolean content;
    public final PlayerControl playerControl;
    private final ExoPlayer exoPlayer = new ExoPlayer();
    private final long duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = () -> {
        for (Listener l : listeners) {
            l.onStateChanged(false, ExoPlayer.STATE_ENDED);
        }
    };

    VideoPlayer(String url, boolean content, long position, boolean autoPlay, long duration) {
        this.url = url;
        this.content = content;
        this.duration = duration;
        playerControl = new PlayerControl(exoPlayer);
        exoPlayer.addListener(this);
        exoPlayer.prepare();
        exoPlayer.seekTo(Math.max(position, 0));
        exoPlayer.setPlayWhenReady(autoPlay);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public long getCurrentPosition() {
        long position = exoPlayer.getCurrentPosition();
        return duration < 0 ? position : Math.min(position, duration);
    }

    public long getTotalDuration() {
        return duration;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        handler.removeCallbacks(end);
        if (playWhenReady && state == ExoPlayer.STATE_READY && duration >= 0) {
            handler.postDelayed(end, duration - getCurrentPosition());
        }
        for (Listener l : listeners) {
            l.onStateChanged(playWhenReady, state);
        }
    }

    void release() {
        handler.removeCallbacks(end);
        exoPlayer.release();
    }
}
