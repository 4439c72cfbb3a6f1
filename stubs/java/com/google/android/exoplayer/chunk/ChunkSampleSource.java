// Stand-in for ExoPlayer v1's ChunkSampleSource (not served here): a chunked sample source; it loads no chunk.
package com.google.android.exoplayer.chunk;

import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;

public class ChunkSampleSource {
    public interface EventListener {
    }

    public ChunkSampleSource(SmoothStreamingChunkSource chunkSource, DefaultLoadControl loadControl, int bufferSizeContribution,
                             Handler handler, EventListener listener, int sourceId) {
    }
}
