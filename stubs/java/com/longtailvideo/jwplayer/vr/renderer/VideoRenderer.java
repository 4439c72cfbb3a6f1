// Stand-in for the 360-video GL renderer (not rebuilt here): draws nothing; it tells its listener the source is ready once the view has a surface.
package com.longtailvideo.jwplayer.vr.renderer;

import android.os.Handler;

import com.longtailvideo.jwplayer.vr.streaming.UserAgentProvider;

import javax.microedition.khronos.egl.EGLConfig;

public abstract class VideoRenderer {
    public interface SourceReadyListener {
        void onSourceReady(UserAgentProvider source);
    }

    private final Handler handler;
    private final UserAgentProvider source;
    private final SourceReadyListener listener;
    protected boolean vrMode;

    protected VideoRenderer(Handler handler, UserAgentProvider source, SourceReadyListener listener) {
        this.handler = handler;
        this.source = source;
        this.listener = listener;
    }

    public void setVrMode(boolean enabled) {
        vrMode = enabled;
    }

    // The listener is called on the handler's thread.
    public void onSurfaceCreated(EGLConfig config) {
        handler.post(() -> listener.onSourceReady(source));
    }
}
