// Stand-in for ExoPlayer v1's DefaultBandwidthMeter (not served here): no chunk is downloaded, so nothing is measured.
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public class DefaultBandwidthMeter implements BandwidthMeter {
    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    }
}
