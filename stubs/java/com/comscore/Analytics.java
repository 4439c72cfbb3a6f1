// Stand-in for comScore's Analytics (not served here): keeps the clients and labels it is given and logs each notice.
package com.comscore;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Analytics {
    private static final String TAG = "comScore";

    public static class Configuration {
        public final List<PublisherConfiguration> clients = new ArrayList<>();
        public final Map<String, String> persistentLabels = new HashMap<>();

        public synchronized void addClient(PublisherConfiguration client) {
            clients.add(client);
            Log.i(TAG, "client " + client.publisherId);
        }

        public synchronized void setPersistentLabel(String name, String value) {
            persistentLabels.put(name, value);
            Log.i(TAG, "label " + name + "=" + value);
        }
    }

    private static final Configuration sConfiguration = new Configuration();
    /** The notices received, in order: start, enterForeground, exitForeground, uxActive, uxInactive. */
    public static final List<String> notices = new ArrayList<>();

    public static Configuration getConfiguration() {
        return sConfiguration;
    }

    public static void start(Context context) { notice("start"); }

    public static void notifyEnterForeground() { notice("enterForeground"); }

    public static void notifyExitForeground() { notice("exitForeground"); }

    public static void notifyUxActive() { notice("uxActive"); }

    public static void notifyUxInactive() { notice("uxInactive"); }

    /**
     * In this stub each notice is only added to notices and logged, whereas comScore's own library
     * reports these lifecycle events as measurements.
     */
    private static synchronized void notice(String notice) {
        notices.add(notice);
        Log.i(TAG, notice);
    }
}
