// Stand-in for the ELNOTEC beacon SDK's ELNOTECAction (not served here).
package com.elnotec.sdk.messages;

public class ELNOTECAction {
    private final String id;
    private final String correlationId;

    public ELNOTECAction(String id, String correlationId) {
        this.id = id;
        this.correlationId = correlationId;
    }

    public String getId() {
        return id;
    }

    public String getCorrelationId() {
        return correlationId;
    }
}
