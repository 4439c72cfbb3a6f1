// Stand-in for ExoPlayer v1's MediaCodecSelector (not served here): the codec choice; no codec is opened.
package com.google.android.exoplayer;

public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
