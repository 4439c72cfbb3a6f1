// Stand-in for ExoPlayer v1's FormatEvaluator (not served here): the quality choice; there is one quality only.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.BandwidthMeter;

public interface FormatEvaluator {
    class AdaptiveEvaluator implements FormatEvaluator {
        public AdaptiveEvaluator(BandwidthMeter bandwidthMeter) {
        }
    }
}
