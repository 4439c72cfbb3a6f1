package com.calvabex.analytics;

/**
 * State the analytics hits carry: the section on screen, and whether the next hit starts a new
 * session (after a logout, so the logged-out user's hits are not joined to the earlier session).
 */
public class AnalyticsData {

    private static String mSection = null;
    private static boolean mNewSession = false;

    public static void setSection(String section) {
        mSection = section;
    }

    public static String getSection() {
        return mSection;
    }

    public static void logOut() {
        mNewSession = true;
    }

    /**
     * True once after logOut.
     */
    static boolean takeNewSession() {
        boolean newSession = mNewSession;
        mNewSession = false;
        return newSession;
    }
}
