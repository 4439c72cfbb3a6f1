// Stand-in for JW Player core's AdvertisingBase (not served here): the ad client of a player's advertising block.
package com.longtailvideo.jwplayer.media.ads;

public abstract class AdvertisingBase {
    private final AdSource client;

    protected AdvertisingBase(AdSource client) {
        this.client = client;
    }

    public AdSource getClient() {
        return client;
    }
}
