// Stand-in for Google IMA SDK's AdError (not served here).
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    AdError(String message) {
        super(message);
    }
}
