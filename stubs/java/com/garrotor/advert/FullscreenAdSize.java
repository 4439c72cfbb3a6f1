// Stand-in for the garrotor ad SDK's FullscreenAdSize (not served here).
package com.garrotor.advert;

public enum FullscreenAdSize {
    PHONE,
    TABLET
}
