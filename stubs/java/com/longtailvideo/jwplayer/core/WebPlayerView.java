// Stand-in for JW Player core's WebPlayerView (not served here): the page player. It keeps the scripts it runs, and
// the ad events they trigger (complete, skipped, error) come back to the native listeners, as the page reports them.
package com.longtailvideo.jwplayer.core;

import com.longtailvideo.jwplayer.core.events.EventRegistry;
import com.longtailvideo.jwplayer.core.playback.PlaybackStateMachine;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebPlayerView {
    private final EventRegistry eventRegistry;
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    public final PlaybackStateMachine stateMachine = new PlaybackStateMachine();
    public boolean bufferingStateSent;
    public boolean controlsVisible = true;

    public WebPlayerView(EventRegistry eventRegistry) {
        this.eventRegistry = eventRegistry;
    }

    public void runJavascript(String script) {
        scripts.add(script);
        String tag = null;
        int json = script.indexOf('{');
        try {
            tag = json < 0 ? null : new JSONObject(script.substring(json, script.lastIndexOf('}') + 1)).optString("tag", null);
        } catch (JSONException e) {
            // no event data
        }
        if (script.contains("JWPLAYER_AD_COMPLETE")) {
            eventRegistry.adComplete(tag);
        } else if (script.contains("JWPLAYER_AD_SKIPPED")) {
            eventRegistry.adSkipped(tag);
        } else if (script.contains("JWPLAYER_AD_ERROR")) {
            eventRegistry.adError(tag, "Ad error");
        }
    }

    public void setControlsVisible(boolean visible) {
        controlsVisible = visible;
    }
}
