// Stand-in for JW Player core's PlaybackController (not served here): the content's position and duration, taken
// from the content player while there is one, and the ad hand-over calls it gets.
package com.longtailvideo.jwplayer.core.playback;

import com.longtailvideo.jwplayer.media.PlayerManager;
import com.longtailvideo.jwplayer.media.VideoPlayer;

public class PlaybackController {
    private final PlayerManager playerManager;
    private long position;
    private long duration = -1;
    public boolean adPlaybackPrepared;
    public boolean contentPaused;
    public boolean adsFinished;

    public PlaybackController(PlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    private void update() {
        VideoPlayer player = playerManager.currentPlayer;
        if (player != null && player.content) {
            position = player.getCurrentPosition();
            duration = player.getTotalDuration();
        }
    }

    public long getPosition() {
        update();
        return position;
    }

    public long getDuration() {
        update();
        return duration;
    }

    public void prepareAdPlayback() {
        adPlaybackPrepared = true;
    }

    public void onContentPaused() {
        contentPaused = true;
    }

    public void onAdsFinished() {
        adsFinished = true;
    }
}
