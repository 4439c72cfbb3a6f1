package com.garrotor.advert.mediation;

import com.garrotor.advert.VerveLog;

/**
 * Logs which mediation adapter a network has loaded.
 */
final class ClassTracer {

    static void trace(Class<?> adapter) {
        VerveLog.debug("Mediation adapter loaded: " + adapter.getName());
    }
}
