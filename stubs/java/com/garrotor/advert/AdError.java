// Stand-in for the garrotor ad SDK's AdError (not served here): why a request failed.
package com.garrotor.advert;

public class AdError extends Exception {
    public AdError(String message) {
        super(message);
    }
}
