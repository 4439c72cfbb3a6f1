// Stand-in for JW Player core's PlayerView (not served here): the player's view.
package com.longtailvideo.jwplayer.player;

import android.content.Context;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout {
    public PlayerView(Context context) {
        super(context);
    }
}
