// Stand-in for JW Player core's AdSource (not served here).
package com.longtailvideo.jwplayer.media.ads;

public enum AdSource {
    VAST, IMA
}
