// Stand-in for JW Player core's ad of an ad break (not served here): its source and tag URLs.
package com.longtailvideo.jwplayer.media.ads;

import java.util.Arrays;
import java.util.List;

public class Ad {
    private final AdSource source;
    private final List<String> tag;

    public Ad(AdSource source, String... tag) {
        this.source = source;
        this.tag = Arrays.asList(tag);
    }

    public AdSource getSource() {
        return source;
    }

    public List<String> getTag() {
        return tag;
    }
}
