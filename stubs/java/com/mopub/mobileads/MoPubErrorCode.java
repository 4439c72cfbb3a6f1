// Stand-in for MoPub's MoPubErrorCode (not served here): the failures an adapter reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    NETWORK_NO_FILL
}
