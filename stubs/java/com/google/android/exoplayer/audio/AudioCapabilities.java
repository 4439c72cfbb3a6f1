// Stand-in for ExoPlayer v1's AudioCapabilities (not served here): the device's audio output; nothing is asked of it.
package com.google.android.exoplayer.audio;

import android.content.Context;

public class AudioCapabilities {
    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
