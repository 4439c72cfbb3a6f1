// Stand-in for the ELNOTEC beacon SDK's LocationManager (not served here): plain; it reads no location.
package com.elnotec.sdk.location;

import com.elnotec.system.logging.RoxLog;

public class LocationManager {
    private static final LocationManager INSTANCE = new LocationManager();

    public static LocationManager getInstance() {
        return INSTANCE;
    }

    public void startUpdatingLocation() {
        RoxLog.info("Location updates started");
    }
}
