// Stand-in for the mono 360-video GL renderer (not rebuilt here): see VideoRenderer.
package com.longtailvideo.jwplayer.vr.renderer;

import android.app.Activity;
import android.os.Handler;

import com.google.vr.sdk.base.GvrView;
import com.longtailvideo.jwplayer.vr.streaming.UserAgentProvider;

public class MonoVideoRenderer extends VideoRenderer implements GvrView.StereoRenderer {
    public MonoVideoRenderer(Activity activity, Handler handler, UserAgentProvider source, SourceReadyListener listener) {
        super(handler, source, listener);
    }
}
