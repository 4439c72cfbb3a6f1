// Stand-in for ExoPlayer v1's BandwidthMeter (not served here): the download-speed estimate.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {
    interface EventListener {
    }
}
