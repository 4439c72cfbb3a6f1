package com.elnotec.sdk;

/**
 * Told when the engine's service connects and when it stops.
 */
public interface ELNOTECEngineListener {
    void onELNOTECEngineStarted();

    void onELNOTECEngineStopped();
}
