// Stand-in for the ELNOTEC beacon SDK's LocationState (not served here).
package com.elnotec.sdk.state;

public class LocationState {
    public static boolean locationActivated;
}
