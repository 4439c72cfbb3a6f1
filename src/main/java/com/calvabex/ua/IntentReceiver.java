/*
 * Handles Urban Airship push callbacks by logging channel registration and incoming pushes, and by
 * sending the user to a story when a notification is tapped. A tap whose push bundle carries
 * "whizStoryXmlUrl" loads that one story on a background thread and then opens either SplashScreen
 * (no activity visible) or StoryViewForPush, passing the URL and the loaded item. Otherwise the
 * "whizurl" value drives one of two paths. If the app is not in the foreground it does a cold
 * start through SplashScreen with a "StoryURL" extra. If an activity is already visible, a
 * background lookup finds the URL in the default section's contents and opens StoryView at the
 * matching position. Both tap overloads return true, so the library never launches its own
 * activity.
 */
package com.calvabex.ua;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewForPush;
import com.calvabex.database.ContentTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

/**
 * AirshipReceiver for receiving push messages and push registrations.
 */

public class IntentReceiver extends AirshipReceiver{

	/**
	 * Tag for the callback logs; the story-routing paths log under "PUSH" instead.
	 */
	private static final String TAG = "Push";
	
	@Override
	protected void onChannelCreated(Context context, String channelId) {
        Log.i(TAG, "Channel registration updated. Channel Id: " + channelId);
        // Each lifecycle callback logs and then hands on to the library's default handling.
        super.onChannelCreated(context, channelId);
    }
	
	@Override
	protected void onChannelRegistrationFailed(Context context) {
        Log.i(TAG, "Channel registration failed.");
        super.onChannelRegistrationFailed(context);
    }
	
	@Override
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
        Log.i(TAG, "Received push notification. Alert: " + message.getAlert()
                        + ". Notification ID: " + message.getCanonicalPushId());
        super.onPushReceived(context, message, notificationPosted);
    }
	
	@Override
    protected void onNotificationPosted(Context context, NotificationInfo notificationInfo) {
        Log.i(TAG, "Received background push message: " + notificationInfo.getMessage().toString());
        super.onNotificationPosted(context, notificationInfo);
    }
	
	@Override
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
     // Handles the notification when user clicks the notification item on the notification bar
        Bundle b = notificationInfo.getMessage().getPushBundle();
        
        // Standalone story in push notification
        String whizXmlUrl = b.getString("whizStoryXmlUrl");
        // The standalone-story key is checked first, so a push carrying both keys never reaches
        // the "whizurl" branch.
        if (!TextUtils.isEmpty(whizXmlUrl)) {
        	handleSingleStoryPushNotificationOpened(context,whizXmlUrl);
        } else {
        	// Whiz story in push notification
            String whizUrl = b.getString("whizurl");
            Log.i(TAG, "User clicked notification. Alert: " + notificationInfo.getMessage().getAlert()+ " Url: " + whizUrl);

            // whizUrl is null when the push has neither key; the cold-start path then just omits
            // the StoryURL extra.
            handleNotificationOpened(context, whizUrl);
        }
        // Return false to let UA launch the launch activity
        // Return true to override the launch action
        return true;
    }
	
	/**
	 * Action-button taps are only logged; returning true means no activity is launched for them.
	 */
	@Override
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo) {
     // Handles the notification when user clicks a notification action button on the notification bar
     Log.i(TAG, "User clicked notification button. Button ID: " + actionButtonInfo.getButtonId()
                     + " Alert: " + notificationInfo.getMessage().getAlert());
     // Return false to let UA handle launching the launch activity
     // Return true to override the launch action
     return true;
 }
	
	private void handleNotificationOpened(final Context context, final String whizUrl) {
		try {
			// A visibility count of zero means no app activity is on screen, so a full start
			// through the splash screen is needed and the story URL travels to it as an extra.
			if (MFActivity.getVisibilityCount() == 0) {
				final Intent lauchIntent = new Intent(Intent.ACTION_MAIN); 				
				lauchIntent.setClass(UAirship.getApplicationContext(), SplashScreen.class); 
				if(!TextUtils.isEmpty(whizUrl))
					lauchIntent.putExtra("StoryURL", whizUrl);
				lauchIntent.putExtra("PushNotification", true);
				// NEW_TASK is required because the start comes from the application context rather
				// than from an activity.
				lauchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				UAirship.getApplicationContext().startActivity(lauchIntent);
			} else {
				Log.e("PUSH", "Already Running " + whizUrl);
				// URL expansion and the section fetch run on a new thread, so the receiver
				// callback returns without waiting for them.
				new Thread(new Runnable() {
					
					public void run() {
						try {
							Log.e("PUSH", "Running new thread");
							String expandedUrl = Utils.getExpandedBitlyURL(context, whizUrl);
							// When expansion yields nothing, the raw URL is used for matching
							// instead.
							if (TextUtils.isEmpty(expandedUrl))
								expandedUrl = whizUrl;
							if(!TextUtils.isEmpty(expandedUrl)) {
								SectionHandler.NewsSection section = SectionHandler.getDefaultSection();
								// Sections may not be loaded yet. Initialise them and read the
								// default section once more; if it is still null, that null is
								// passed on to getSectionContents.
								if (section == null) {
									SectionHandler.initSections(MFApp.getMFAppContext(), null);
									section = SectionHandler.getDefaultSection();
								}
								
								Vector<ContentTable.ContentItem> mItems = NetworkHelper.getSectionContents(MFApp.getMFAppContext(), section, false);
								if (mItems != null) {
									for (int i = 0; i < mItems.size(); i++) {
										// Only an exact string match with the item URI counts, and
										// the first match wins. If no item matches, the tap opens
										// nothing.
										if (mItems.get(i).getUri().equals(expandedUrl)) {
											// StoryView takes its list and section from these
											// static setters, so they must be set before the
											// activity is started.
											StoryView.setContentList(mItems);
											StoryView.setSection(section);
											Intent pushIntent = new Intent(context, StoryView.class);
											pushIntent.putExtra("ContentIdPosition",i);
											pushIntent.putExtra("PushNotification", true);
											pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											UAirship.getApplicationContext().startActivity(pushIntent);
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleSingleStoryPushNotificationOpened(final Context context, final String whizXmlUrl) {
		new Thread() { 
			@Override
			public void run() {
				try {
					// The section is built from the XML URL and the story is fetched before any
					// activity starts, so the loaded item can be sent along as an extra.
					SectionHandler.NewsSection section = StoryViewForPush.createSection(context, whizXmlUrl);
					ContentTable.ContentItem item = NetworkHelper.getStory(context, section);
					Intent intent = null;
					// Visibility is checked after the fetch, so the target reflects the app state
					// at the moment the story is ready.
					if (MFActivity.getVisibilityCount() == 0) {
						intent = new Intent(Intent.ACTION_MAIN); 				
						intent.setClass(UAirship.getApplicationContext(), SplashScreen.class);
					} else {
						Log.e("PUSH", "Already Running " + whizXmlUrl);
						intent = new Intent(context, StoryViewForPush.class);
					}
					// Both targets receive the same URL and item extras; only the activity class
					// differs.
					intent.putExtra(StoryViewForPush.KEY_PUSH_STORY_URL, whizXmlUrl);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(StoryViewForPush.KEY_PUSH_STORY_ITEM, item);
					UAirship.getApplicationContext().startActivity(intent);
			    } catch (Exception e) {
			            e.printStackTrace();
			    }
			}
		}.start();
	}
}
