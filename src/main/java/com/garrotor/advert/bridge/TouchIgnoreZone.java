package com.garrotor.advert.bridge;

import android.graphics.Point;

import com.garrotor.advert.Size;

/**
 * A region of the ad, given by the creative, whose touches the ad view does not handle.
 */
public class TouchIgnoreZone {

    final Point origin;
    final Size size;

    TouchIgnoreZone(Point origin, Size size) {
        this.origin = origin;
        this.size = size;
    }
}
