/*
 * Reports the kind of the currently active network as a small integer code read from
 * ConnectivityManager.
 */
package com.longtailvideo.jwplayer.vr.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Provides low level network utility functions
 */
public class NetworkUtil {

    /**
     * Returns the network type
     *
     * @param context any context
     * @return wifi (3), mobile (2), none (0) or unknown (1)
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        int networkType = 0;
        // A null active network means no connection, giving 0.
        if (activeNetworkInfo == null) {
            networkType = 0;
        } else {
            // The three mobile variants all give 2 and Wi-Fi gives 3; any other type, such as
            // Ethernet, gives 1.
            switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    networkType = 2;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkType = 3;
                    break;
                default:
                    networkType = 1;
            }

        }
        return networkType;
    }
}
