// Stand-in for JW Player core's AdBreak (not served here): an ad and its offset ("pre", "post", seconds or "N%").
package com.longtailvideo.jwplayer.media.ads;

public class AdBreak {
    private final String offset;
    private final Ad ad;

    public AdBreak(String offset, Ad ad) {
        this.offset = offset;
        this.ad = ad;
    }

    public String getOffset() {
        return offset;
    }

    public Ad getAd() {
        return ad;
    }
}
