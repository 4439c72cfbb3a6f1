// Stand-in for ExoPlayer v1's DefaultUriDataSource (not served here): the chunk data source; chunks are not fetched.
package com.google.android.exoplayer.upstream;

import android.content.Context;

public class DefaultUriDataSource {
    public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent) {
    }
}
