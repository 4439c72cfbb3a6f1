// Stand-in for JW Player core's PlayerContext (not served here): the player's manager, script bridge and settings.
package com.longtailvideo.jwplayer.core;

import com.longtailvideo.jwplayer.media.PlayerManager;

public class PlayerContext {
    public final PlayerManager playerManager;
    public final JsBridge jsBridge;
    public final PlayerSettings settings;

    public PlayerContext(PlayerManager playerManager, JsBridge jsBridge, PlayerSettings settings) {
        this.playerManager = playerManager;
        this.jsBridge = jsBridge;
        this.settings = settings;
    }
}
