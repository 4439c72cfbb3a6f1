/*
 * Holds helpers shared by the bridge and the mediation adapters: intent and date checks for the
 * creative's requests, and a local notification fired through AlarmManager. It also assembles
 * VerveExtras and the partner keyword from a mediation network's server extras and local extras.
 * createExtras supplies the extras that getPartnerKeyword falls back to, and a non-empty server
 * keyword outranks the one in the extras.
 */
package com.garrotor.advert.bridge;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrotor.advert.Category;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.mediation.VerveExtras;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers of the bridge and the mediation adapters.
 */
public final class MediationHelper {

    /** Server extra that names the partner keyword in a mediation network's set-up. */
    static final String PARTNER_KEYWORD = "partner_keyword";

    public static boolean canHandleIntent(Context context, Intent intent) {
        // True when at least one activity resolves the intent; flags 0 applies no extra filtering
        // to the query.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** An ISO 8601 date with offset (as JavaScript's toISOString gives), or null. */
    public static Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            // A string without an offset, or any other text that does not parse, gives null
            // instead of an exception.
            return Date.from(OffsetDateTime.parse(date).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Posts the text as a notification at the date, while the app runs. */
    public static void scheduleNotification(Context context, final String text, Date date) {
        // The application context is kept because the alarm callback runs later and must not hold
        // an activity.
        final Context app = context.getApplicationContext();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The listener form of set keeps the callback inside this process, so the notification is
        // lost if the process ends first; the null handler runs onAlarm on the main looper.
        alarms.set(AlarmManager.RTC_WAKEUP, date.getTime(), "vrvsdk", new AlarmManager.OnAlarmListener() {
            @Override
            public void onAlarm() {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel that already exists does not reset it, so doing this on every
                // alarm is harmless.
                manager.createNotificationChannel(new NotificationChannel("vrvsdk", "Ads", NotificationManager.IMPORTANCE_DEFAULT));
                Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                Notification.Builder builder = new Notification.Builder(app, "vrvsdk")
                        .setSmallIcon(app.getApplicationInfo().icon)
                        .setContentText(text)
                        .setAutoCancel(true);
                if (launch != null) {
                    // The tap action exists only when the app has a launcher activity; without one
                    // the notification is only dismissed by the tap.
                    builder.setContentIntent(PendingIntent.getActivity(app, 0, launch, PendingIntent.FLAG_IMMUTABLE));
                }
                // The id is the text's hash, so a second alarm with equal text replaces the first
                // notification instead of adding one.
                manager.notify(text.hashCode(), builder.build());
            }
        }, null);
    }

    /** The server extras with a value, trimmed. */
    public static Map<String, String> extractServerExtras(Map<String, String> serverExtras) {
        Map<String, String> extras = new HashMap<>();
        for (Map.Entry<String, String> entry : serverExtras.entrySet()) {
            // Null and empty values are dropped; a value of spaces only is kept but trimmed to an
            // empty string.
            if (!TextUtils.isEmpty(entry.getValue())) {
                extras.put(entry.getKey(), entry.getValue().trim());
            }
        }
        return extras;
    }

    /** The VerveExtras the app put in the local extras, else new ones; the category defaults to news. */
    public static VerveExtras createExtras(String logTag, Map<String, Object> localExtras) {
        // A null map, a missing key or an object of another type all lead to fresh default extras.
        Object found = localExtras == null ? null : localExtras.get(VerveExtras.EXTRAS_KEY);
        VerveExtras extras;
        if (found instanceof VerveExtras) {
            extras = (VerveExtras) found;
        } else {
            VerveLog.info(logTag + ": no VerveExtras in the local extras, using defaults.");
            extras = new VerveExtras();
        }
        // The default is also written into extras that the app supplied, so the app's own object
        // is changed.
        if (extras.getCategory() == null) {
            extras.setCategory(Category.NEWS_AND_INFORMATION);
        }
        return extras;
    }

    /** The keyword from the server extras, else from the app's extras. */
    public static String getPartnerKeyword(Context context, String logTag, Map<String, String> serverExtras, VerveExtras extras) {
        String keyword = serverExtras.get(PARTNER_KEYWORD);
        // An empty or absent server keyword defers to the extras, which may also give null.
        return TextUtils.isEmpty(keyword) ? getPartnerKeyword(context, logTag, extras) : keyword;
    }

    public static String getPartnerKeyword(Context context, String logTag, VerveExtras extras) {
        VerveLog.debug(logTag + " - partner keyword from the extras: " + extras.getPartnerKeyword());
        return extras.getPartnerKeyword();
    }

    public static boolean isTablet(Context context) {
        // The smallest width in dp is used, so a device is a tablet in both orientations once its
        // short side reaches 600dp.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
