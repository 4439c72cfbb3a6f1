// Stand-in for Urban Airship's AirshipReceiver (not served here): turns the push broadcasts below into its callbacks.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushMessage;

public class AirshipReceiver extends BroadcastReceiver {
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    /** String; missing = registration failed. */
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    /** Bundle: the push payload. */
    public static final String EXTRA_PUSH = "push";
    /** int: present when a notification was posted for the push. */
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    /** String: present when an action button was tapped. */
    public static final String EXTRA_BUTTON_ID = "button_id";

    public static class NotificationInfo {
        private final PushMessage message;
        private final int notificationId;

        NotificationInfo(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage getMessage() { return message; }
        public int getNotificationId() { return notificationId; }
    }

    public static class ActionButtonInfo {
        private final String buttonId;

        ActionButtonInfo(String buttonId) { this.buttonId = buttonId; }

        public String getButtonId() { return buttonId; }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_CHANNEL_UPDATED.equals(action)) {
            String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
            if (channelId != null)
                onChannelCreated(context, channelId);
            else
                onChannelRegistrationFailed(context);
            return;
        }
        PushMessage message = new PushMessage(intent.getBundleExtra(EXTRA_PUSH));
        NotificationInfo info = new NotificationInfo(message, intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));
        if (ACTION_PUSH_RECEIVED.equals(action)) {
            boolean posted = intent.hasExtra(EXTRA_NOTIFICATION_ID);
            onPushReceived(context, message, posted);
            if (posted)
                onNotificationPosted(context, info);
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            String buttonId = intent.getStringExtra(EXTRA_BUTTON_ID);
            if (buttonId == null)
                onNotificationOpened(context, info);
            else
                onNotificationOpened(context, info, new ActionButtonInfo(buttonId));
        }
    }

    protected void onChannelCreated(Context context, String channelId) {}

    protected void onChannelRegistrationFailed(Context context) {}

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {}

    protected void onNotificationPosted(Context context, NotificationInfo notificationInfo) {}

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo) {
        return false;
    }
}
