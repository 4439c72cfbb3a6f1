// Stand-in for ExoPlayer v1's MediaFormat (not served here): a track's format, of which only the width is read.
package com.google.android.exoplayer;

public class MediaFormat {
    public static final int NO_VALUE = -1;

    public final int width;

    public MediaFormat(int width) {
        this.width = width;
    }
}
