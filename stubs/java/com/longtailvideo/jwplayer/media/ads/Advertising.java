// Stand-in for JW Player core's Advertising (not served here): a schedule of ad breaks for every item.
package com.longtailvideo.jwplayer.media.ads;

import java.util.List;

public class Advertising extends AdvertisingBase {
    private final List<AdBreak> schedule;

    public Advertising(AdSource client, List<AdBreak> schedule) {
        super(client);
        this.schedule = schedule;
    }

    public List<AdBreak> getSchedule() {
        return schedule;
    }
}
