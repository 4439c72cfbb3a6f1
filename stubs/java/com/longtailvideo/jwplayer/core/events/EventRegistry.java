// Stand-in for JW Player core's EventRegistry (not served here): keeps the listeners and hands each event to them.
package com.longtailvideo.jwplayer.core.events;

import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventRegistry {
    private final List<VideoPlayerEvents.OnPlaylistItemListener> playlistItem = new CopyOnWriteArrayList<>();
    private final List<AdvertisingEvents.OnAdCompleteListener> adComplete = new CopyOnWriteArrayList<>();
    private final List<AdvertisingEvents.OnAdSkippedListener> adSkipped = new CopyOnWriteArrayList<>();
    private final List<AdvertisingEvents.OnAdErrorListener> adError = new CopyOnWriteArrayList<>();

    public void addListener(VideoPlayerEvents.OnPlaylistItemListener listener) {
        playlistItem.add(listener);
    }

    public void addListener(AdvertisingEvents.OnAdCompleteListener listener) {
        adComplete.add(listener);
    }

    public void addListener(AdvertisingEvents.OnAdSkippedListener listener) {
        adSkipped.add(listener);
    }

    public void addListener(AdvertisingEvents.OnAdErrorListener listener) {
        adError.add(listener);
    }

    public void playlistItem(int index, PlaylistItem item) {
        for (VideoPlayerEvents.OnPlaylistItemListener l : playlistItem) {
            l.onPlaylistItem(index, item);
        }
    }

    public void adComplete(String tag) {
        for (AdvertisingEvents.OnAdCompleteListener l : adComplete) {
            l.onAdComplete(tag);
        }
    }

    public void adSkipped(String tag) {
        for (AdvertisingEvents.OnAdSkippedListener l : adSkipped) {
            l.onAdSkipped(tag);
        }
    }

    public void adError(String tag, String message) {
        for (AdvertisingEvents.OnAdErrorListener l : adError) {
            l.onAdError(tag, message);
        }
    }
}
