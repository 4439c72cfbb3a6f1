// Stand-in for ExoPlayer v1's DefaultSmoothStreamingTrackSelector (not served here): which stream elements a chunk source reads.
package com.google.android.exoplayer.smoothstreaming;

import android.content.Context;

public class DefaultSmoothStreamingTrackSelector {
    private DefaultSmoothStreamingTrackSelector() {
    }

    /**
     * Flags are ignored and all three factories give matching selectors, unlike ExoPlayer's
     * per-type ones.
     */
    public static DefaultSmoothStreamingTrackSelector newVideoInstance(Context context, boolean filterVideoRepresentations,
                                                                       boolean filterProtectedHdContent, boolean filterHd) {
        return new DefaultSmoothStreamingTrackSelector();
    }

    public static DefaultSmoothStreamingTrackSelector newAudioInstance() {
        return new DefaultSmoothStreamingTrackSelector();
    }

    public static DefaultSmoothStreamingTrackSelector newTextInstance() {
        return new DefaultSmoothStreamingTrackSelector();
    }
}
