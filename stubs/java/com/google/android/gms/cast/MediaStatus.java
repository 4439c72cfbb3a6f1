// Stand-in for Google Cast's MediaStatus (not served here): why a receiver went idle (0 = it has not).
package com.google.android.gms.cast;

public final class MediaStatus {
    public static final int IDLE_REASON_FINISHED = 1;
}
