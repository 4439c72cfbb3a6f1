// Stand-in for JW Player core's PlayerSettings (not served here).
package com.longtailvideo.jwplayer.core;

public class PlayerSettings {
    public boolean controls = true;
}
