// Stand-in for JW Player core's JsBridge (not served here): runs script in the web player and keeps what it is told.
package com.longtailvideo.jwplayer.core;

public class JsBridge {
    private final WebPlayerView webPlayer;
    public boolean contentPlayback = true;
    public boolean playReady;

    public JsBridge(WebPlayerView webPlayer) {
        this.webPlayer = webPlayer;
    }

    public void execute(String script) {
        webPlayer.runJavascript(script);
    }

    public void setContentPlayback(boolean contentPlayback) {
        this.contentPlayback = contentPlayback;
    }

    public void markPlayReady() {
        playReady = true;
    }
}
