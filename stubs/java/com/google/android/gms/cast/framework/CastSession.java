// Stand-in for Google Cast's CastSession (not served here): a connection to a receiver and its media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class CastSession {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    boolean connected = true;

    CastSession() {}

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public boolean isConnected() {
        return connected;
    }
}
