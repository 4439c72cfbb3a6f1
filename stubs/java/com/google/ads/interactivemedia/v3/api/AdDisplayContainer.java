// Stand-in for Google IMA SDK's AdDisplayContainer (not served here): holds the ad player and its UI container.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    private VideoAdPlayer player;
    private ViewGroup adContainer;

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    public VideoAdPlayer getPlayer() {
        return player;
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }
}
