/*
 * Turns push intents into system notifications. onHandleIntent reads the "message" and "whizurl"
 * extras, calls showNotification when a message is present, then hands the intent back to
 * WhizPushReceiver. showNotification checks the push, sound and vibration switches in
 * WhizInterface and builds a notification with a custom layout. Tapping the notification sends a
 * broadcast to WhizNotificationReceiver carrying the URL and the id and tag the notification was
 * posted under.
 */
package com.calvabex.ua;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.UUID;

public class WhizPushMessageHandler extends IntentService {

    private final String LOG_TAG = this.getClass().getSimpleName();
    public static List<ContentTable.ContentItem> mContentList = null;

    public WhizPushMessageHandler() {
        super("WhizPushMessageHandler");

        Utils.log(LOG_TAG, "WhizPushMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.log(LOG_TAG, "onCreate");
    }

    private void showNotification(String GCMMessage, String whizUrl) {

        Utils.log(LOG_TAG, "Received notification");
        Utils.log(LOG_TAG, (GCMMessage==null)? "":GCMMessage);

        // With push disabled no notification is built; the message has only been logged above.
        if (WhizInterface.isEnablePush()) {

            Utils.log(LOG_TAG, "creating notification");

            Log.e(LOG_TAG, "Received Push");

            Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.app_icon);

            // The millisecond clock is cast to int, keeping its low 32 bits, so the id can be
            // negative. It is also used as the PendingIntent request code, which keeps each
            // notification's PendingIntent separate. Otherwise FLAG_UPDATE_CURRENT would overwrite
            // the extras of an earlier PendingIntent with the same request code, action and
            // component.
            int notificationId =(int) System.currentTimeMillis();
            // A random tag pairs with the id in notify, so two pushes handled in the same
            // millisecond still post as separate notifications instead of one replacing the other.
            String notificationTag = UUID.randomUUID().toString();

            Intent resultIntent = new Intent(getApplicationContext(), WhizNotificationReceiver.class);
            resultIntent.putExtra("WhizStoryUrl", whizUrl);
            resultIntent.setAction("whiz.push.opened");
            // The receiver gets back the exact id and tag passed to notify below, so it can tell
            // which posted notification was opened.
            resultIntent.putExtra("NotificationId", notificationId);
            resultIntent.putExtra("NotificationTag", notificationTag);

            PendingIntent resultPendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(),
                    notificationId,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_stat_name);
            mBuilder.setLargeIcon(icon);
            mBuilder.setContentTitle(getResources().getString(R.string.appName));
            mBuilder.setContentText(GCMMessage);
            mBuilder.setContentIntent(resultPendingIntent);

            // The custom layout replaces the builder's standard content view. The same
            // PendingIntent is wired to its root view so a tap anywhere on it opens the story.
            RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.whiz_notification);
            mBuilder.setContent(contentView);

            contentView.setOnClickPendingIntent(R.id.whizCustomNotification,resultPendingIntent);
            contentView.setImageViewResource(R.id.whizNotificationImage, R.drawable.app_icon);
            contentView.setTextViewText(R.id.whizNotificationTitle, getResources().getString(R.string.appName));
            contentView.setTextViewText(R.id.whizNotificationMessage, GCMMessage);

            Notification notification = mBuilder.build();

            // The defaults bitmask is built up with OR: sound and vibration follow the user
            // switches, while lights are added unconditionally below.
            if(WhizInterface.isEnableSound()) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            if(WhizInterface.isEnableVibration()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;

            NotificationManager mNotifyMgr  = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            mNotifyMgr.notify(notificationTag, notificationId, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.log(LOG_TAG, "onHandleIntent");

        Bundle extras = intent.getExtras();

        final String message = extras.getString("message");
        final String whizUrl = extras.getString("whizurl");
        // Intents without a message post nothing but still reach the wakeful release below.
        if(message != null) {
            showNotification(message, whizUrl);
        }
        // Ends the wakeful hold that WhizPushReceiver took for this intent, with or without a
        // notification.
        WhizPushReceiver.completeWakefulIntent(intent);
    }
}
