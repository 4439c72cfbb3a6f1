// Stand-in for ExoPlayer v1's DefaultLoadControl (not served here): the shared buffer control; nothing is loaded.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public class DefaultLoadControl {
    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
