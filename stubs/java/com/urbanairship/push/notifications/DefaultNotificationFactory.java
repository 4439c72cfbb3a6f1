// Stand-in for Urban Airship's DefaultNotificationFactory (not served here): keeps the notification icons.
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {
    private final Context context;
    private int largeIcon, smallIconId;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
    }

    public void setLargeIcon(int largeIcon) { this.largeIcon = largeIcon; }

    public void setSmallIconId(int smallIconId) { this.smallIconId = smallIconId; }
}
