// Stand-in for JW Player core's VMAPAdvertising (not served here): one VMAP tag holding the whole schedule.
package com.longtailvideo.jwplayer.media.ads;

public class VMAPAdvertising extends AdvertisingBase {
    private final String tag;

    public VMAPAdvertising(AdSource client, String tag) {
        super(client);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
