// Stand-in for the ELNOTEC beacon SDK's BeaconScanner, which talks to a Bluetooth device (not served here): plain; it
// keeps its listener and Looper until released and reports no beacons.
package com.elnotec.sdk;

import android.os.Looper;

class BeaconScanner {
    IBeaconScanListener listener;
    Looper looper;

    BeaconScanner(IBeaconScanListener listener, Looper looper) {
        this.listener = listener;
        this.looper = looper;
    }

    void release() {
        listener = null;
        looper = null;
    }
}
