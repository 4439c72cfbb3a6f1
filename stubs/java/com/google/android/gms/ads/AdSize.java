// Stand-in for Play services ads' AdSize (not served here): a banner's width and height in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
