// Stand-in for Play services' InstanceID (not served here): tokens made from a random id kept per install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;

    private final String id;

    private InstanceID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String stored = prefs.getString("id", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("id", stored).apply();
        }
        id = stored;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) instance = new InstanceID(context.getApplicationContext());
        return instance;
    }

    // The same sender and scope always get the same token on this install.
    public String getToken(String authorizedEntity, String scope) {
        return id + ":" + authorizedEntity + ":" + scope;
    }
}
