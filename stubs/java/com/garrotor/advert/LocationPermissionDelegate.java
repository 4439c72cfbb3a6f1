// Stand-in for the garrotor ad SDK's LocationPermissionDelegate (not served here).
package com.garrotor.advert;

public interface LocationPermissionDelegate {
    boolean shouldAdLibraryRequestLocationPermission();
}
