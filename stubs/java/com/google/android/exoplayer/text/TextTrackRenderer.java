// Stand-in for ExoPlayer v1's TextTrackRenderer (not served here): the subtitle renderer; it decodes nothing.
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;

public class TextTrackRenderer extends TrackRenderer {
    public TextTrackRenderer(ChunkSampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
    }
}
