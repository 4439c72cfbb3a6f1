// Stand-in for ExoPlayer v1's TrackRenderer (not served here): a renderer slot of the player; it renders nothing.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
