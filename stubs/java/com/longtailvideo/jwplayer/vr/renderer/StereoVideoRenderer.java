// Stand-in for the stereo (top-bottom or left-right) 360-video GL renderer (not rebuilt here): see VideoRenderer.
package com.longtailvideo.jwplayer.vr.renderer;

import android.app.Activity;
import android.os.Handler;

import com.google.vr.sdk.base.GvrView;
import com.longtailvideo.jwplayer.vr.streaming.UserAgentProvider;

public class StereoVideoRenderer extends VideoRenderer implements GvrView.Renderer {
    public StereoVideoRenderer(Activity activity, Handler handler, UserAgentProvider source, SourceReadyListener listener,
                               int stereoMode) {
        super(handler, source, listener);
    }
}
