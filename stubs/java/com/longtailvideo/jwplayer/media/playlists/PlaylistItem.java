// Stand-in for JW Player core's PlaylistItem (not served here): an item's ad schedule.
package com.longtailvideo.jwplayer.media.playlists;

import com.longtailvideo.jwplayer.media.ads.AdBreak;

import java.util.List;

public class PlaylistItem {
    private final List<AdBreak> adSchedule;

    public PlaylistItem(List<AdBreak> adSchedule) {
        this.adSchedule = adSchedule;
    }

    public List<AdBreak> getAdSchedule() {
        return adSchedule;
    }
}
