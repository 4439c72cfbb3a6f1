// Stand-in for the ELNOTEC beacon SDK's ELNOTECSignal (not served here).
package com.elnotec.sdk.messages;

public class ELNOTECSignal {
    private final String id;
    private final String typeDescription;

    public ELNOTECSignal(String id, String typeDescription) {
        this.id = id;
        this.typeDescription = typeDescription;
    }

    public String getId() {
        return id;
    }

    public String getTypeDescription() {
        return typeDescription;
    }
}
