/*
 * Listens to the orientation sensor from construction until stop and forwards the value computed
 * by OrientationUtil to its callback only when that value changes.
 */
package com.longtailvideo.jwplayer.vr.analytics;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.longtailvideo.jwplayer.vr.utils.OrientationUtil;

public class OrientationWatcher {
    private final Context context;
    /**
     * Starts at -1, so the first reading is forwarded unless it is also -1.
     */
    private int lastRotation = -1;
    private final OrientationCallback callback;
    private final OrientationEventListener orientationListener;

    public OrientationWatcher(Context context, OrientationCallback callback) {
        this.context = context;
        this.callback = callback;
        orientationListener = new OrientationEventListener(this.context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int angle) {
                // The sensor angle is unused; each event recomputes the value from the Activity's
                // display orientation, so the context must be an Activity.
                int newRotation = OrientationUtil.isLandscapeOrientation(OrientationUtil.getDeviceOrientation((Activity) OrientationWatcher.this.context));
                if (newRotation != lastRotation) {
                    lastRotation = newRotation;
                    OrientationWatcher.this.callback.onRotationChanged(lastRotation);
                }

            }
        };
        orientationListener.enable();
    }

    public void stop() {
        orientationListener.disable();
    }
}
