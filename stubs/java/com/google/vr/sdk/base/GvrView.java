// Stand-in for Google VR SDK's GvrView (not served here): a plain view that keeps the VR mode, gives its renderer a surface once attached, and
// takes a tap as the Cardboard trigger; it draws nothing.
package com.google.vr.sdk.base;

import android.content.Context;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout {
    public interface Renderer {
        void onSurfaceCreated(EGLConfig config);
    }

    public interface StereoRenderer {
        void onSurfaceCreated(EGLConfig config);
    }

    private boolean vrMode;
    private Runnable surfaceCreated;

    public GvrView(Context context) {
        super(context);
    }

    public boolean getVRMode() {
        return vrMode;
    }

    public void setVRModeEnabled(boolean enabled) {
        vrMode = enabled;
    }

    // No transition screen is shown here.
    public void setTransitionViewEnabled(boolean enabled) {
    }

    // No VR back button is drawn here, so it is never pressed.
    public void setOnCardboardBackButtonListener(Runnable listener) {
    }

    public void setOnCardboardTriggerListener(final Runnable listener) {
        setOnClickListener(v -> listener.run());
    }

    public void setRenderer(Renderer renderer) {
        setSurfaceCallback(() -> renderer.onSurfaceCreated(null));
    }

    public void setRenderer(StereoRenderer renderer) {
        setSurfaceCallback(() -> renderer.onSurfaceCreated(null));
    }

    private void setSurfaceCallback(Runnable callback) {
        surfaceCreated = callback;
        if (getWindowToken() != null) {
            callback.run();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (surfaceCreated != null) {
            surfaceCreated.run();
        }
    }

    // No GL thread runs here, so there is nothing to pause, resume or shut down.
    public void onPause() {
    }

    public void onResume() {
    }

    public void shutdown() {
    }
}
