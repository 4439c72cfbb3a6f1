/*
 * Registers the device for push with a GCM instance ID and a Whiz server, and stores the user's
 * push preferences. startUp marks the class started and, if Play Services are present, calls
 * connectServers. That call skips all work when a GCM token is already stored. Otherwise one
 * background thread fetches a token, retrying with backoff until it gets one, then posts
 * "token;pubId;appId" to the configured server with the same retry. Only then does it save the
 * token and app version and signal PushNotificationData. sendConnection forces that registration
 * without checking the stored token.
 */
package com.calvabex.ua;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.PlayServices;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

public class WhizInterface {

    private static final String LOG_TAG = "Whiz Push";
    private static boolean initialized = false;
    /**
     * Volatile because the registration thread clears it while callers on other threads read it.
     */
    private static volatile boolean connectionStarted = false;
    private static boolean started = false;
    private static Application mApplication = null;
    private static String gcmToken = null;
    /**
     * The first wait is START_SLEEP doubled (2000 ms), and MAX_SLEEP caps waits at 300000 ms (five
     * minutes).
     */
    private static long START_SLEEP = 1000;
    private static long MAX_SLEEP = 5 * 60 * 1000;

    /**
     * Stores the integer code for enabled or disabled taken from resources. Calls made before
     * startUp are ignored silently rather than throwing.
     */
    public static void setPushEnabled(boolean enable) {
        if (started) {
            if (enable)
                new ConfigPrefs.UserPrefs(mApplication).setWhizPushEnabled(mApplication.getResources()
                        .getInteger(R.integer.pushEnabled));
            else
                new ConfigPrefs.UserPrefs(mApplication).setWhizPushEnabled(mApplication.getResources()
                        .getInteger(R.integer.pushDisabled));
        }
    }

    public static boolean isEnablePush() {
        boolean result = false;
        if (started) {
            // A stored value equal to neither resource code leaves the result false.
            int flag = new ConfigPrefs.UserPrefs(mApplication).getWhizPushEnabled();
            if (flag == mApplication.getResources().getInteger(R.integer.pushEnabled))
                result = true;
            else if (flag == mApplication.getResources().getInteger(R.integer.pushDisabled))
                result = false;
        }
        return result;
    }

    public static void setTags(Set<String> tags) {
        if (started) {
        }
    }

    public static boolean isEnableSound() {
        // After startUp, a stored value matching neither code reads as enabled; before startUp the
        // answer is false.
        boolean result = true;
        if (started) {
            int flag = new ConfigPrefs.UserPrefs(mApplication).getWhizPushSoundEnabled();
            if (flag == mApplication.getResources().getInteger(R.integer.pushEnabled))
                result = true;
            else if (flag == mApplication.getResources().getInteger(R.integer.pushDisabled))
                result = false;
        } else {
            result = false;
        }
        return result;
    }

    public static boolean isEnableVibration() {
        boolean result = true;
        if (started) {
            int flag = new ConfigPrefs.UserPrefs(mApplication).getWhizPushVibrationEnabled();
            if (flag == mApplication.getResources().getInteger(R.integer.pushEnabled))
                result = true;
            else if (flag == mApplication.getResources().getInteger(R.integer.pushDisabled))
                result = false;
        } else {
            result = false;
        }
        return result;
    }

    public static void enableSound(boolean flag) {
        if (started) {
            if (flag)
                new ConfigPrefs.UserPrefs(mApplication).setWhizPushSoundEnabled(mApplication.getResources()
                        .getInteger(R.integer.pushEnabled));
            else
                new ConfigPrefs.UserPrefs(mApplication).setWhizPushSoundEnabled(mApplication.getResources()
                        .getInteger(R.integer.pushDisabled));
        }
    }

    public static void enableVibration(boolean flag) {
        if (started) {
            if (flag)
                new ConfigPrefs.UserPrefs(mApplication).setWhizPushVibrationEnabled(mApplication.getResources()
                        .getInteger(R.integer.pushEnabled));
            else
                new ConfigPrefs.UserPrefs(mApplication).setWhizPushVibrationEnabled(mApplication.getResources()
                        .getInteger(R.integer.pushDisabled));
        }
    }

    public static void startAnalytics(Activity mActivity) {
    }

    public static void stopAnalytics(Activity mActivity) {
    }

    public static void startUp(Application application) {
        // mApplication is replaced on every call, but the started flag lets only the first call
        // attempt a connection. Because started is set before the Play Services check, a device
        // without them never retries, though the preference methods still work.
        mApplication = application;
        if (!started) {
            started = true;
            if (!PlayServices.available(application)) {
                Log.e(LOG_TAG, "No Play Services");
                return;
            }

            connectServers(true);
            return;
        }
    }

    /**
     * Returns the stored id and stores id + 1. An unset (negative) value restarts at 1, so the
     * first call returns 1 and stores 2. Returns -1 before startUp.
     */
    public static int getNextMessageId() {
        if (!started) {
            return -1;
        }
        int pushId = new ConfigPrefs.UserPrefs(mApplication).getWhizPushId();
        if (pushId < 0) {
            pushId = 1;
        }
        new ConfigPrefs.UserPrefs(mApplication).setWhizPushId(pushId + 1);
        return pushId;
    }

    /**
     * Doubles the wait, capped at MAX_SLEEP. Starting from -1: 2000, 4000, 8000, ... 256000, then
     * 300000 ms on every further retry.
     */
    static long getNextSleep(long currentSleep) {
        if (currentSleep <= 0) {
            currentSleep = START_SLEEP;
        }
        currentSleep = 2 * currentSleep;
        if (currentSleep > MAX_SLEEP) {
            currentSleep = MAX_SLEEP;
        }
        return currentSleep;
    }

    /**
     * Blocks the calling thread until a non-null token arrives and never gives up. While offline
     * it skips the attempt but still sleeps, and an interrupt during the sleep is ignored.
     */
    static void connectToGcm(final String appId) {
        long sleep = -1;
        while (true) {
            sleep = getNextSleep(sleep);
            if (NetworkHelper.isNetworkConnected(mApplication, false)) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(mApplication);
                    gcmToken = instanceID.getToken(appId, "GCM");

                    if (gcmToken != null) {
                        Log.i(LOG_TAG, "Channel Id: " + gcmToken);
                        return;
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "connectToGcm failed: " + ex.getMessage());
                }
            }
            Log.i(LOG_TAG, "GCM registration failed, sleeping " + (sleep / 1000) + " seconds");
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
            }
        }
    }

    static void registerWhizServer(final String url, final String pubId, final String appId) {
        // The payload is built once, before the loop, so gcmToken must already be set;
        // connectToGcm returns only with a non-null token.
        String data = gcmToken + ";" + pubId + ";" + appId;
        Log.i(LOG_TAG, data);
        long sleep = -1;
        while (true) {

            sleep = getNextSleep(sleep);
            if (NetworkHelper.isNetworkConnected(mApplication, false)) {
                BufferedReader reader = null;
                OutputStreamWriter wr = null;
                URLConnection conn = null;
                try {
                    // Send data
                    URL whizUrl = new URL(url);
                    conn = whizUrl.openConnection();
                    // Enabling output makes an HTTP connection send a POST carrying the payload.
                    conn.setDoOutput(true);
                    wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    // Get the response
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    Log.i(LOG_TAG, "Whiz Server Registered");
                    return;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "registerWhizServer failed: " + e.getMessage());
                } finally {
                    // Streams are closed on both success and failure so that retries do not leak
                    // connections.
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                        if (wr != null) {
                            wr.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only HTTP connections expose disconnect, hence the type check.
                    if (conn instanceof HttpURLConnection) {
                        ((HttpURLConnection) conn).disconnect();
                    }
                }
            }
            Log.e(LOG_TAG, "Whiz server registration failed, sleeping " + (sleep / 1000) + " seconds");
            try {
                Thread.sleep(sleep);
            } catch (Exception e) {
            }
        }
    }

    public static void sendConnection() {
        connectServers(false);
    }

    /**
     * With checkForPrevious true (startUp), the call returns early once initialized or when a
     * token is stored. With false (sendConnection), it always re-registers unless a registration
     * thread is already running.
     */
    private static void connectServers(boolean checkForPrevious) {
        if (checkForPrevious && initialized) {
            return;
        }

        // connectionStarted is cleared when the registration thread ends, so at most one runs at a
        // time.
        if (connectionStarted) {
            return;
        }

        if (checkForPrevious) {
            String oldGcmToken = new ConfigPrefs.AppPrefs(mApplication).getWhizGcmKey();
            // A stored token counts as registered: readiness is signalled without contacting
            // either server.
            if (oldGcmToken != null && !oldGcmToken.contentEquals("")) {
                PushNotificationData.setReady();
                initialized = true;
                return;
            }
        }

        // Set before the thread starts, so calls made while registration is in progress return at
        // the check above.
        connectionStarted = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String whizUrl = mApplication.getResources().getString(R.string.whizPushUrl);
                String pubId = String.valueOf(mApplication.getResources().getInteger(R.integer.pubId));
                String appId = mApplication.getResources().getString(R.string.whizGcmSender);
                if (appId == null || appId.length() == 0 || pubId == null || pubId.length() == 0 || whizUrl == null
                        || whizUrl.length() == 0) {
                    // Missing configuration clears the flag, so a later call may try again.
                    connectionStarted = false;
                    return; // TODO: Add log statement, push will not work
                }

                // Seeds gcmToken with the stored value; connectToGcm overwrites it with a fresh
                // token.
                gcmToken = new ConfigPrefs.AppPrefs(mApplication).getWhizGcmKey();

                connectToGcm(appId);

                registerWhizServer(whizUrl, pubId, appId);

                // Reached only after both retry loops succeed, because each returns only on
                // success; the token is persisted last.
                PushNotificationData.setReady();
                new ConfigPrefs.AppPrefs(mApplication).setWhizPushVersion(Utils
                        .getAppVersionCode(mApplication));
                new ConfigPrefs.AppPrefs(mApplication).setWhizGcmKey(gcmToken);
                initialized = true;
                connectionStarted = false;
            }
        }).start();
    }
}
