package com.calvabex.analytics;

import android.content.Context;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.calvabex.mflib_common.R;

/**
 * Hosts static methods which are used to configure ComScore - marketing analytics.
 * </p>
 * To implement ComScore Analytics:</br>
 * Call {@link #initComScore(Context)} within onCreate of app</br>
 * Call {@link #onLogEvent(String, String)} at events</br>
 * Call {@link #onMediaStart()} when video/audio is playing</br>
 * Call {@link #onMediaStop()} when video/audio stops</br>
 * Call {@link #onActivityResume()} within onResume of activity</br>
 * Call {@link #onActivityPause()} within onPause of activity</br>
 * Required string resources:</br>
 * publisherSecret:Application publisher secret</br>
 * costomerC2:ComScore Customer Id</br>
 * To start a session of content consumption after you have called the Start method, in</br>
 * response to an event-the beginning of video play-invoke the Analytics.notifyUxActive() method. To stop a</br>
 * content consumption session, invoke the Analytics.notifyUxInactive() method in response to an event-the</br>
 * pausing or termination of video play.</br>
 */

public class ComScoreAnalytics {

    /**
     * Set only after both addClient and start() finish without throwing. Every notify method
     * checks it, so calls made before initComScore, or after it failed, do nothing.
     */
    private static boolean isComscoreEnabled = false;

    /**
     * Should be called initially in the onCreate() method of initial activity
     * </p>
     */
    public static void initComScore(Context mContext) {

        // Any exception here, such as a missing resource or a library error, is printed and
        // swallowed. ComScore then stays disabled and the app keeps running.
        try {
            if (mContext.getResources().getString(R.string.costomerC2) == null) return;

            // The costomerC2 value is passed as the publisher id. The client is added before
            // start() is called; keep that order when changing setup.
            PublisherConfiguration myPublisherConfig = new PublisherConfiguration.Builder()
                    .publisherId(mContext.getResources().getString(R.string.costomerC2))
                    .publisherSecret(mContext.getResources().getString(R.string.publisherSecret))
                    .usagePropertiesAutoUpdateMode(20500)
                    .build();

            //Add the publisher configuration to the Configuration Manager
            Analytics.getConfiguration().addClient(myPublisherConfig);
            //invoke start() method to initialize the Analytics library
            Analytics.start(mContext.getApplicationContext());
            // Assigned last, so the flag can only become true once the library has started.
            isComscoreEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Should be called within onResume() of activities where needed
     * </p>
     */
    public static void onActivityResume() {

        try {
            // Library exceptions are printed rather than rethrown, so activity lifecycle callbacks
            // never fail because of analytics.
            if (isComscoreEnabled)
                Analytics.notifyEnterForeground();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Should be called within onPause() of activities where needed
     * </p>
     */
    public static void onActivityPause() {

        try {
            if (isComscoreEnabled)
                Analytics.notifyExitForeground();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Should be called at the beginning of the media play (video/audio)
     * </p>
     */
    public static void onMediaStart() {

        try {
            if (isComscoreEnabled)
                Analytics.notifyUxActive();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Should be called to stop the media play (video/audio)
     * </p>
     */
    public static void onMediaStop() {

        try {
            if (isComscoreEnabled)
                Analytics.notifyUxInactive();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Log an event with a label and value, set as a persistent label.
     */
    public static void onLogEvent(String labelName, String labelValue) {

        try {
            // This is stored as a persistent label rather than sent as a separate event, so a
            // later call with the same labelName replaces the value.
            if (isComscoreEnabled)
                Analytics.getConfiguration().setPersistentLabel(labelName, labelValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
