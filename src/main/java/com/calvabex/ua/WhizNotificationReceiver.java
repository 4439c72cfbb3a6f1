/*
 * Handles broadcasts for Whiz push notifications. For an action ending in "whiz.push.opened", it
 * sends the user to the story in the "WhizStoryUrl" extra. When no activity is visible it starts
 * SplashScreen, passing the URL and notification details as extras. Otherwise a background thread
 * expands the URL, finds it in the default section's contents and opens StoryView at that
 * position. Then, for any action, it cancels the notification named by the tag and id extras and
 * closes the notification shade.
 */
package com.calvabex.ua;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

public class WhizNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Defaults to -1 when the extra is absent, and that value is then used for the cancel
            // below.
            int notificationId = intent.getIntExtra("NotificationId", -1);
            String notificationTag = intent.getStringExtra("NotificationTag");
            final String whizUrl = intent.getStringExtra("WhizStoryUrl");
            // Matches any action that ends with this suffix. Other actions only dismiss the
            // notification.
            if (intent.getAction().endsWith("whiz.push.opened")) {
                // A count of zero means no app activity is on screen, so the app is started
                // through the splash screen, which gets the URL and notification details.
                if (MFActivity.getVisibilityCount() == 0) {
                    final Intent splashIntent = new Intent(context, SplashScreen.class);
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    splashIntent.putExtra("PushNotification", true);
                    splashIntent.putExtra("WhizStoryUrl", whizUrl);
                    splashIntent.putExtra("NotificationId", notificationId);
                    splashIntent.putExtra("NotificationTag", notificationTag);
                    context.startActivity(splashIntent);
                } else {
                    Log.e("PUSH", "Already Running " + whizUrl);

                    // onReceive does not wait for this thread. The notification is cancelled and
                    // the shade closed before the story opens.
                    new Thread(new Runnable() {

                        public void run() {
                            try {
                                Log.e("PUSH", "Running new thread");
                                String expandedUrl = Utils.getExpandedBitlyURL(context, whizUrl);
                                // When expansion yields nothing, the raw URL is used for matching
                                // instead.
                                if (TextUtils.isEmpty(expandedUrl))
                                    expandedUrl = whizUrl;
                                if (!TextUtils.isEmpty(expandedUrl)) {
                                    SectionHandler.NewsSection section = SectionHandler.getDefaultSection();
                                    // Sections may not be loaded yet. Initialise them and read the
                                    // default section once more.
                                    if (section == null) {
                                        SectionHandler.initSections(MFApp.getMFAppContext(), null);
                                        section = SectionHandler.getDefaultSection();
                                    }
                                    Vector<ContentTable.ContentItem> mItems = NetworkHelper.getSectionContents(MFApp.getMFAppContext(),
                                            section, false);
                                    if (mItems != null) {
                                        for (int i = 0; i < mItems.size(); i++) {
                                            // Only an exact match with the item URI counts, and
                                            // the first match wins. If none matches, nothing
                                            // opens, though the notification is still dismissed.
                                            if (mItems.get(i).getUri().equals(expandedUrl)) {
                                                // StoryView reads these statics, so they must be set
                                                // before the activity starts.
                                                StoryView.setContentList(mItems);
                                                StoryView.setSection(section);
                                                Intent pushIntent = new Intent(context, StoryView.class);
                                                pushIntent.putExtra("ContentIdPosition", i);
                                                pushIntent.putExtra("PushNotification", true);
                                                pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // NEW_TASK is needed because a receiver's context is
                                                // not an activity.
                                                context.startActivity(pushIntent);
                                                return;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }

            // delete notification
            NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels only the notification posted with this same tag and id pair.
            notifyMgr.cancel(notificationTag, notificationId);

            // Close notifications bar
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // This system broadcast collapses the notification shade after the tap.
            context.sendBroadcast(it);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
