/*
 * Splash activity that works out how the app was launched, cancels the launching notification,
 * logs the launch and then routes the user. onCreate starts the DoWork AsyncTask. Its
 * doInBackground reads the push extras off the UI thread, and its onPostExecute either opens a
 * pushed story directly or, when online, downloads sections before finishSplash picks the section
 * front or a deep-linked story. mStoryUrlFromPush carries the push URL from DoWork into these
 * later worker threads. When in-app billing is configured, initIAB checks subscription inventory
 * and rewrites the subscription flags in the user preferences.
 */
package com.calvabex.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.iap.Inventory;
import com.calvabex.iap.Purchase;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.PlayServices;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

public class SplashScreen extends MFActivity
{
	/**
	 * Created by initIAB and disposed and nulled by the inventory listener once its single query
	 * ends, so callbacks must null-check it.
	 */
	private IabHelper mHelper;
	/**
	 * Null means no push target. Written by DoWork and getStoryUrlFromIntent, read later by
	 * finishSplash and launchStoryViewForPush on their own threads.
	 */
	private String mStoryUrlFromPush = null;
	/**
	 * Set only when in-app billing is in use. When true, onResume shows the error toast and closes
	 * the activity, and onConfigurationChanged skips the relayout.
	 */
	private boolean  playServicesMissing = false;


	@Override
	public void onStart() 
	{
		Log.i("SplashScreen", "onStart");
		super.onStart();
	}

	/**
	 * Prefers the "WhizStoryUrl" extra as given. Otherwise it takes "StoryURL", expands it through
	 * Utils and keeps the raw value if expansion returns empty. With neither extra the field stays
	 * null, which finishSplash treats as no deep link.
	 */
	private void getStoryUrlFromIntent(Intent intent)
	{
		mStoryUrlFromPush = null;

		String storyUrl = intent.getStringExtra("WhizStoryUrl");
		if (!TextUtils.isEmpty(storyUrl))
			mStoryUrlFromPush = storyUrl;
		else
		{
			// Check if incoming URL is from Urban airship push message
			storyUrl = intent.getStringExtra("StoryURL");
			if (!TextUtils.isEmpty(storyUrl))
			{
				mStoryUrlFromPush = Utils.getExpandedBitlyURL(this, storyUrl);
				if (TextUtils.isEmpty(mStoryUrlFromPush))
					mStoryUrlFromPush = storyUrl;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i("SplashScreen", "onCreate");
		super.onCreate(savedInstanceState);

		setPortraitOnlyOnPhone();

		setContentView(R.layout.splash);

		if (IABConfig.useIAP(this))
		{
			this.playServicesMissing = !PlayServices.available(this);
			Log.e("SplashScreen", "Play Services Missing");
		}
		repositionSpinner();

		// Each launch resets the last open section to 0.
		new ConfigPrefs.UserPrefs(this).setLastOpenSectionId(0);
		
		Intent intent = getIntent();
		DoWork doWork = new DoWork();
		doWork.execute(intent);
	}

	private void repositionSpinner()
	{
		// The integer resource is a percentage of screen height. Zero or less keeps the layout's
		// own spinner placement.
		int marginBottom = getResources().getInteger(R.integer.splash_spinner_bottom_margin);
		if (marginBottom > 0)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Multiplying before dividing keeps integer precision, for example 1920 * 10 / 100 =
			// 192 px, whereas 10 / 100 alone would truncate to 0.
			marginBottom = (metrics.heightPixels * marginBottom) / 100;
			ProgressBar spinner = (ProgressBar) findViewById(android.R.id.progress);
			UIUtils.setAppColor(spinner);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
			lp.setMargins(0, 0, 0, marginBottom);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			spinner.setLayoutParams(lp);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.i("SplashScreen", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Re-inflating the layout recomputes the spinner margin against the new screen height.
		if (!this.playServicesMissing)
		{
			setContentView(R.layout.splash);
			repositionSpinner();
		}
	}

	@Override
	protected void onResume()
	{
		Log.i("SplashScreen", "onResume");

		super.onResume();
		try
		{
			if (this.playServicesMissing)
				displayPlayServicesToast();

			// Plays the grow animation for this activity's entry and no exit animation.
			overridePendingTransition(R.anim.grow, 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * The toast stays up while a background thread sleeps 3.5 s. The finish sits in finally, so
	 * the activity still closes if the sleep is interrupted.
	 */
	private void displayPlayServicesToast()
	{
		Toast toast = Toast.makeText(getApplicationContext(), "Google Play Services Error: "+PlayServices.errorString(this), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		Thread thread = new Thread() 
		{
			public void run()
			{
				try 
				{
					// let the splash screen shows for few secs
					sleep(3500);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally 
				{
					//close activity
					finish();
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs on its own thread after a 0.5 s pause. With false it only finishes the splash and
	 * launches nothing. With true it starts billing setup if configured, then opens the section
	 * front or, for a non-empty push URL, tries the deep link. The finish call sits after the
	 * catch, so it runs even when launching throws.
	 */
	private void finishSplash(final boolean launchSectionFront) 
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					sleep(500);
					if (launchSectionFront) 
					{
						if (IABConfig.useIAP(SplashScreen.this))
							initIAB();
						if (mStoryUrlFromPush == null)
							UIUtils.launchSectionFront(SplashScreen.this);
						else 
						{
							if (!TextUtils.isEmpty(mStoryUrlFromPush)) 
							{
								checkForDeepLinkingUA(mStoryUrlFromPush);
							}
							else
								UIUtils.launchSectionFront(SplashScreen.this);
						}
					}
				}
				catch (Exception e )
				{
					e.printStackTrace();
				}
				SplashScreen.this.finish();
			}
		}.start();
	}
	/**
	 * Runs on the finishSplash worker thread because it fetches the default section's contents
	 * over the network. It searches linearly for an item whose URI equals the URL exactly. A null
	 * result or no match falls back to the section front.
	 */
	private void checkForDeepLinkingUA(String expandedStoryUrl) 
	{
		SectionHandler.NewsSection mDefaultSection = SectionHandler.getDefaultSection();

		Vector<ContentTable.ContentItem> res = NetworkHelper.getSectionContents(SplashScreen.this, mDefaultSection, false);

		if(res != null)
		{
			int i=0;
			boolean startSectionFront = false;
			for(i=0;i<res.size();i++)
			{
				if(res.get(i).getUri().equals(expandedStoryUrl))
				{
					// The content list and section reach StoryView through its static setters.
					// Only the matched index travels in the intent, so a match at the third item
					// sends ContentIdPosition 2.
					StoryView.setContentList(res);
					StoryView.setSection(mDefaultSection);
					Intent i_storyView = new Intent(SplashScreen.this,StoryView.class);
					i_storyView.putExtra("ContentIdPosition", i);
					i_storyView.putExtra("PushNotification", true);
					i_storyView.putExtra("isLaunchedFromUA", true);
					i_storyView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startSectionFront = true;
					startActivity(i_storyView);
					break;
				}
			}
			if(!startSectionFront)
				UIUtils.launchSectionFront(this);	
		}
		else
			UIUtils.launchSectionFront(this);	
	}

	/**
	 * Fetches sections on a background thread. A non-empty list initialises SectionHandler and
	 * prefetches the first section's content. A null or empty list launches only if cached data
	 * exists. An exception leaves the flag false, so the splash simply closes.
	 */
	private void downloadAppConfig()
	{
		Thread downloadAppConfigThread = new Thread("downloadAppConfig")
		{
			@Override
			public void run()
			{
				boolean launchSectionFront = false;
				try
				{
					Vector<SectionTable.Section> sections = NetworkHelper.getSections(SplashScreen.this);
					if(sections != null && sections.size() > 0)
					{					
						SectionHandler.initSections(SplashScreen.this, sections);

						SectionHandler.downloadFirstSectionContentIfNotTimeline(SplashScreen.this);
						launchSectionFront = true;
					}
					else
					{
						// Section info download failed. Check if you have cached news data.
						// If yes then let the app run with cached data, otherwise exit the app
						ConfigPrefs.UserPrefs up = new ConfigPrefs.UserPrefs(SplashScreen.this);
						launchSectionFront = up.isCacheAvilable();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finishSplash(launchSectionFront);
			}
		};
		downloadAppConfigThread.start();
	}

	/**
	 * Called from worker threads. Setup and the inventory query are asynchronous, so the splash
	 * may already be finishing when the callbacks run. A null helper from Utils skips billing
	 * entirely.
	 */
	private void initIAB()
	{
		Utils.log("Creating IAB helper.");
		mHelper = Utils.getIabHelper(SplashScreen.this.getApplicationContext());
		if (mHelper != null)
		{
			mHelper.enableDebugLogging(false);
			Utils.log("Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
				public void onIabSetupFinished(IabResult result) {
					Utils.log("Setup finished.");

					if (!result.isSuccess())
						showToast("Problem setting up in-app billing: " + result);
					else
					{
						if (mHelper != null)
						{
							// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
							Utils.log( "Setup successful. Querying inventory.");
							mHelper.queryInventoryAsync(mGotInventoryListener);
						}
					}
				}
			});
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		// Reached only after a successful setup.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Utils.log("Query inventory finished.");
			// Guards against a helper that has already been disposed.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure())
			{
				showToast("Failed to query inventory: " + result);
				mHelper.dispose();
				mHelper = null;
			}
			else
			{
				Utils.log( "Query inventory was successful.");

				IABConfig iabConfig = new IABConfig(SplashScreen.this);
				String productId1M = iabConfig.getProductId1M();
				String productId1Y = iabConfig.getProductId1Y();
				// Do we have the monthly and annual subscription?
				Purchase purchase1M = inventory.getPurchase(productId1M);
				Purchase purchase1Y = inventory.getPurchase(productId1Y);
				// Purchase state 0 counts as an active purchase, and either the monthly or the
				// annual product is enough.
				boolean hasMonthlyOrAnnualSubscription = ((purchase1M != null && purchase1M.getPurchaseState() == 0 && verifyDeveloperPayload(purchase1M)) 
						|| (purchase1Y != null && purchase1Y.getPurchaseState() == 0 && verifyDeveloperPayload(purchase1Y)) );
				
				Utils.log("User " + (hasMonthlyOrAnnualSubscription ? "HAS" : "DOES NOT HAVE") + " monthly/annual subscription.");

				ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(SplashScreen.this);
				// Without a subscription, the linked account, free-content flag and restore flag
				// are all cleared.
				if (!hasMonthlyOrAnnualSubscription) {
					// Any Google account linked to the in-app subscription is now invalid
					userPrefs.setLinkedGoogleAccount(null);
					userPrefs.setSubscribedToFreeContent(false);
					userPrefs.setRestoreSubscription(false);
				} else {
					// Is the linked Google account still valid on the device? 
					String linkedAccount = userPrefs.getLinkedGoogleAccount();
					// Keeps the linked account only when it equals the device's primary Google
					// account. An empty value on either side clears it.
					if (TextUtils.isEmpty(linkedAccount))
						userPrefs.setLinkedGoogleAccount(null);
					else {
						String primaryGooleAccount = Utils.getPrimaryGoogleAccount(SplashScreen.this);
						if (TextUtils.isEmpty(primaryGooleAccount) || !primaryGooleAccount.equals(linkedAccount))
							userPrefs.setLinkedGoogleAccount(null);
					}
					// Restore is requested only when a subscription exists but the free-content
					// flag is not yet set.
					if (userPrefs.isSubscribedToFreeContent())
						userPrefs.setRestoreSubscription(false);
					else
						userPrefs.setRestoreSubscription(true);
				}
				Utils.log("Initial inventory query finished; enabling main UI.");
				// Both branches dispose the helper, so each initIAB call makes exactly one
				// inventory query.
				mHelper.dispose();
				mHelper = null;
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase p) 
	{
		return true;
	}

	@Override
	public void onDestroy()
	{
		Log.i("SplashScreen", "onDestroy");
		super.onDestroy();
	}

	/**
	 * Like finishSplash, it waits 0.5 s and starts billing setup. It then opens StoryViewForPush
	 * with both the push URL and the serialized item, or the section front if the item is null.
	 */
	private void launchStoryViewForPush(final ContentTable.ContentItem storyItem)
	{
		new Thread() 
		{
			@Override
			public void run() 
			{
				try 
				{
					sleep(500);
					
					if (IABConfig.useIAP(SplashScreen.this))
						initIAB();

					if(storyItem == null)
						UIUtils.launchSectionFront(SplashScreen.this);
					else 
					{
						Intent storyIntent = new Intent(SplashScreen.this, StoryViewForPush.class);
						storyIntent.putExtra(StoryViewForPush.KEY_PUSH_STORY_URL, mStoryUrlFromPush);
						storyIntent.putExtra(StoryViewForPush.KEY_PUSH_STORY_ITEM, storyItem);
						// CLEAR_TOP with NEW_TASK removes activities above an existing
						// StoryViewForPush instead of stacking another one.
						storyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(storyIntent);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				SplashScreen.this.finish();
			}
		}.start();
	}

	/**
	 * doInBackground only parses the intent and cancels the notification. All routing happens in
	 * onPostExecute on the UI thread.
	 */
	public class DoWork extends AsyncTask<Intent, Void, Boolean>  
	{
		/**
		 * Non-null only when the intent carried "whizStoryXmlUrl". It selects the direct-story
		 * path that skips the network check.
		 */
		ContentTable.ContentItem storyItem = null;
		
		@Override
		protected Boolean doInBackground(Intent... args) {
			Intent intent = args[0];
			boolean isPushNotification = false;
			String storyXmlUrl = null;
			int notificationId = -1;
			String notificationTag = "";
			if (intent != null) 
			{
				// This extra alone marks a push launch, and its value becomes the push URL without
				// expansion.
				storyXmlUrl = intent.getStringExtra("whizStoryXmlUrl");
				if(storyXmlUrl != null) 
				{
					mStoryUrlFromPush = storyXmlUrl;
					storyItem = (ContentTable.ContentItem) intent.getSerializableExtra("StoryFromPush");
					isPushNotification = true;
				}
				else
					isPushNotification = intent.getBooleanExtra("PushNotification", false);
				
				notificationId = intent.getIntExtra("NotificationId", -1);
				notificationTag = intent.getStringExtra("NotificationTag");
			} 
			
			// The default -1 skips cancelling. The tag may be null, in which case the notification
			// is matched by id only.
			if (notificationId >= 0) 
			{
				// Disable the notification
				NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notifyMgr.cancel(notificationTag, notificationId);
			}

			// The other URL extras are read only when no XML URL was given, so that URL is never
			// overwritten.
			if ( isPushNotification && storyXmlUrl == null) {
				getStoryUrlFromIntent(intent);
			}
			return isPushNotification;
		}
		
		@Override
		protected void onPostExecute(Boolean isPushNotification) {
			// Log the app launch details
			if (isPushNotification) 
			{
				// For a push launch without any URL extra, the logged URL is null.
				Analytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush); 
				WhizGoogleAnalytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
				ComScoreAnalytics.onLogEvent("Application Launch", "Deep Link: "+mStoryUrlFromPush);
			} 
			else 
			{
				Analytics.logEvent("Application Launch", "Home Screen", null); 
				WhizGoogleAnalytics.logEvent("Application Launch", "Home Screen", null);
				ComScoreAnalytics.onLogEvent("Application Launch", "Home Screen");
			}
			
			// A pushed story item opens at once, without the connectivity check or the section
			// download.
			if(storyItem != null){
				launchStoryViewForPush(storyItem);
			}
			// Check for network connection
			// Show error if no network connection is present
			else if (!NetworkHelper.isNetworkConnected(SplashScreen.this, false))
			{
				// When offline, cached data lets the app start with null sections. Without a cache
				// the splash just closes after the toast.
				ConfigPrefs.UserPrefs mUserPrefs = new ConfigPrefs.UserPrefs(SplashScreen.this);
				if (!mUserPrefs.isCacheAvilable())
				{
					showToast("Error fetching data from server. Please try again later...");
					finishSplash(false);
				}
				else
				{
					showToast("Error fetching data from server. Loading app with cached data...");
					SectionHandler.initSections(SplashScreen.this, null);
					finishSplash(true);
				}
			}
			else
			{
				// Online path: start the session before downloading the section config, which then
				// drives finishSplash.
				ActionX.initActionXSession(SplashScreen.this);
				downloadAppConfig();
			}
			super.onPostExecute(isPushNotification);
		}
	}
}
