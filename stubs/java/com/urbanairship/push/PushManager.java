// Stand-in for Urban Airship's PushManager (not served here): keeps the push switches, tags and channel id.
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {
    private static final String TAG = "UAirship";
    private boolean pushEnabled, userNotificationsEnabled;
    private boolean soundEnabled = true, vibrateEnabled = true;
    private Set<String> tags = new HashSet<>();
    private String channelId;
    private DefaultNotificationFactory notificationFactory;

    /** The first enabling makes the channel and tells the app's AirshipReceiver. */
    public synchronized void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
        Log.i(TAG, "push enabled " + enabled);
        if (enabled && channelId == null) {
            // The channel id is a random UUID made locally and broadcast at once; Urban Airship's
            // PushManager gets its channel id by registering with its server in the background.
            channelId = UUID.randomUUID().toString();
            Context context = UAirship.getApplicationContext();
            context.sendBroadcast(new Intent(AirshipReceiver.ACTION_CHANNEL_UPDATED)
                    .setPackage(context.getPackageName())
                    .putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, channelId));
        }
    }

    public synchronized boolean isPushEnabled() { return pushEnabled; }

    public synchronized String getChannelId() { return channelId; }

    public synchronized void setTags(Set<String> tags) {
        this.tags = new HashSet<>(tags);
        Log.i(TAG, "tags " + tags);
    }

    public synchronized Set<String> getTags() { return new HashSet<>(tags); }

    public synchronized boolean isSoundEnabled() { return soundEnabled; }

    public synchronized void setSoundEnabled(boolean enabled) { soundEnabled = enabled; }

    public synchronized boolean isVibrateEnabled() { return vibrateEnabled; }

    public synchronized void setVibrateEnabled(boolean enabled) { vibrateEnabled = enabled; }

    public synchronized void setUserNotificationsEnabled(boolean enabled) { userNotificationsEnabled = enabled; }

    public synchronized boolean getUserNotificationsEnabled() { return userNotificationsEnabled; }

    public synchronized void setNotificationFactory(DefaultNotificationFactory factory) { notificationFactory = factory; }
}
