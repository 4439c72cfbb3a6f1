// Stand-in for the ELNOTEC beacon SDK's ELNOTECStatusCallback (not served here): told when an alias call is done.
package com.elnotec.system.classes;

public interface ELNOTECStatusCallback {
    void onSuccess();
}
