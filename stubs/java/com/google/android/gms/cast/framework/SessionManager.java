// Stand-in for Google Cast's SessionManager (not served here): holds the current cast session, which only a run starts.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class SessionManager {
    private static final int NOT_CONNECTED = 2, CONNECTED = 4; // cast states

    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    // For a run: connects a receiver, as picking a device from the cast button would.
    public CastSession startSession() {
        CastSession session = new CastSession();
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarting(session);
        current = session;
        // Jumps straight to CONNECTED and calls every listener at once, where the library passes
        // through CONNECTING and reports session events asynchronously.
        castContext.castStateChanged(CONNECTED);
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarted(session, sessionId);
        return session;
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnding(session);
        session.connected = false;
        current = null;
        castContext.castStateChanged(NOT_CONNECTED);
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(session, 0);
    }
}
