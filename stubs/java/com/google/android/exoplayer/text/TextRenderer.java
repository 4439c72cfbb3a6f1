// Stand-in for ExoPlayer v1's TextRenderer (not served here): receiver of subtitle cues; none is decoded.
package com.google.android.exoplayer.text;

public interface TextRenderer {
}
