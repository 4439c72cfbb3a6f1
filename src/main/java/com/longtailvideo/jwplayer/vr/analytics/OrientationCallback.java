/*
 * Receives the orientation value computed by OrientationWatcher.
 */
package com.longtailvideo.jwplayer.vr.analytics;

public abstract class OrientationCallback {
    public abstract void onRotationChanged(int rotation);
}
