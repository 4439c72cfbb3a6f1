// Stand-in for Google IMA SDK's ContentProgressProvider (not served here).
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
