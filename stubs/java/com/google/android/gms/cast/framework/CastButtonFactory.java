// Stand-in for Google Cast's CastButtonFactory (not served here).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

public final class CastButtonFactory {
    // No route discovery here: a receiver connects only when a run starts a session (SessionManager.startSession).
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {}
}
