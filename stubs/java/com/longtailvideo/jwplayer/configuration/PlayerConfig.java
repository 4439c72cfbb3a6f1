// Stand-in for JW Player core's PlayerConfig (not served here): the playlist and advertising a player is set up with.
package com.longtailvideo.jwplayer.configuration;

import com.longtailvideo.jwplayer.media.ads.AdvertisingBase;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.List;

public class PlayerConfig {
    private final List<PlaylistItem> playlist;
    private final AdvertisingBase advertising;

    public PlayerConfig(List<PlaylistItem> playlist, AdvertisingBase advertising) {
        this.playlist = playlist;
        this.advertising = advertising;
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public AdvertisingBase getAdvertising() {
        return advertising;
    }
}
