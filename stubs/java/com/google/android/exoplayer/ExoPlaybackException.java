// Stand-in for ExoPlayer v1's ExoPlaybackException (not served here): a playback error.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
}
