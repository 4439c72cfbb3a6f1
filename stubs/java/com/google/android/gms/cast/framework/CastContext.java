// Stand-in for Google Cast's CastContext (not served here): the app-wide cast state; no device until a run connects one.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CastContext {
    private static CastContext sharedInstance;

    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private final SessionManager sessionManager = new SessionManager(this);

    /**
     * Needs no options provider here; the library reads one from the app manifest and fails
     * without it.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new CastContext();
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    void castStateChanged(int newState) {
        for (CastStateListener l : new ArrayList<>(castStateListeners)) l.onCastStateChanged(newState);
    }
}
