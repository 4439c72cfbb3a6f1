// Stand-in for ExoPlayer v1's DefaultAllocator (not served here): buffer memory; nothing is allocated.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
