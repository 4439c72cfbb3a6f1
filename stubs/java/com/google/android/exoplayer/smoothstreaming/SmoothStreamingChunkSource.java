// Stand-in for ExoPlayer v1's SmoothStreamingChunkSource (not served here): the chunks of a Smooth Streaming manifest; none is fetched.
package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

public class SmoothStreamingChunkSource {
    public SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
                                      DefaultSmoothStreamingTrackSelector trackSelector, DefaultUriDataSource dataSource,
                                      FormatEvaluator formatEvaluator, long liveEdgeLatencyMs) {
    }
}
