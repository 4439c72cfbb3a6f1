// Stand-in for JW Player core's VideoPlayerEvents listener interfaces (not served here).
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

public interface VideoPlayerEvents {
    interface OnPlaylistItemListener {
        void onPlaylistItem(int index, PlaylistItem item);
    }
}
