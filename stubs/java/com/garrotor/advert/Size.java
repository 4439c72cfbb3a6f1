// Stand-in for the garrotor ad SDK's Size (not served here): a width and a height.
package com.garrotor.advert;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
