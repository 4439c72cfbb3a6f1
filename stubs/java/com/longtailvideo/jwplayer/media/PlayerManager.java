// Stand-in for JW Player core's PlayerManager (not served here): keeps the one current player. No media is read, so
// the length of each URL is what a run puts in mediaDurations (unknown, -1, otherwise).
package com.longtailvideo.jwplayer.media;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerManager {
    public final Map<String, Long> mediaDurations = new ConcurrentHashMap<>();
    public volatile VideoPlayer currentPlayer;
    /** The URL of the last content (not ad) player made. */
    public String currentMedia;

    public VideoPlayer createPlayer(String url, boolean content, long position, boolean autoPlay) {
        Long duration = mediaDurations.get(url);
        currentPlayer = new VideoPlayer(url, content, position, autoPlay, duration == null ? -1 : duration);
        if (content) {
            currentMedia = url;
        }
        return currentPlayer;
    }

    public void releasePlayer(boolean reset) {
        if (currentPlayer != null) {
            currentPlayer.release();
            currentPlayer = null;
        }
    }
}
