// Stand-in for the ELNOTEC beacon SDK's ActionSignal (not served here): the signal an action result is recorded with.
package com.elnotec.sdk.actions;

public class ActionSignal {
    public final String id;
    public final String typeDescription;

    public ActionSignal(String id, String typeDescription) {
        this.id = id;
        this.typeDescription = typeDescription;
    }
}
