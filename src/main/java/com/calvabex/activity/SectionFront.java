/*
 * Shows the front page of one news section as a scrolling list and routes taps on its items to the
 * matching viewer. onResume prepares the sections and calls initActivity, which builds the UI,
 * registers this activity as the section-change listener and opens either the saved section or the
 * default one. onSectionChanged stores the section in the static mSection and starts
 * downloadSectionContent on a worker thread. That thread first shows cached items and then, when
 * they are missing or stale, fetches new ones; both results pass through updateSection, which
 * stores them in the static mContentList and picks an adapter on the UI thread. Taps carry item
 * positions in view tags and go through onClick to launchContent, and the subscription check runs
 * before a video or gallery opens.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastStateListener;
import com.calvabex.actionx.ActionX;
import com.calvabex.ads.AdUtils;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsData;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.Subscription.Status;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.shareintentutils.SharingHelper;
import com.calvabex.timeline.SectionFilter;
import com.calvabex.timeline.TimeLine;
import com.calvabex.timeline.TimelineAdapter;
import com.calvabex.ua.PushNotification;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, pull-to-refresh, scroll, timeline-filter and paymeter-dialog listener, so
 * every one of those callbacks lands on this instance and shares the fields below.
 */
public class SectionFront extends MFFragmentActivity implements OnClickListener, SectionHandler.OnSectionChangeListener, 
							SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, 
							SectionFilter.TimelineSettingsChangeListener, PayMeterOverlay.OnPaymeterDialogClosedListener {

	/**
	 * The section on screen. It is assigned only in onSectionChanged and is static, so it outlives
	 * a single activity instance. isInitNeeded checks it to decide whether sections must be set up
	 * again.
	 */
	public static NewsSection mSection = null;
	/**
	 * Items of the current section in display order. The integer tags on rows and share buttons
	 * are indexes into this Vector. updateSection replaces it with the Vector it receives, and it
	 * is set to null when a section has nothing to show.
	 */
	public static Vector<ContentItem> mContentList = null;

	/**
	 * Static like mSection, so a null value here also forces the full init in onResume. It is
	 * created in initActivity, again after a tablet layout rebuild, or lazily in
	 * showSectionFilter.
	 */
	private static SectionFilter mSectionFilter = null;
	
	/**
	 * Request code for stories started in showStory; onActivityResult matches it to play the
	 * reverse slide animation on return.
	 */
	private final int SHOW_ARTICLE = 1;
	/**
	 * Filled lazily by getRefreshLayout. setupUI resets it to null so a new layout's view is
	 * looked up and wired up again.
	 */
	private PullToRefresh mRefreshLayout = null;
	private ListView mListView = null;
	
	private MediaRouteButton mMediaRouteButton;
	/**
	 * Created only when Chromecast is configured, otherwise it stays null. Its callback is empty;
	 * the same object is registered in onResume and removed in onPause.
	 */
	private CastStateListener mCastStateListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.w("", "SectionFront::onCreate()");
		// Set before setContentView so the layout is inflated for the chosen orientation.
		setPortraitOnlyOnPhone();

		setContentView(R.layout.section_front);
        overridePendingTransition(R.anim.slide_right_to_middle,R.anim.fade_out);

		// Push setup runs on every onCreate, but the question dialog appears only while no push
		// preference has been stored.
		showUAConfigDialog();
		logActionXEvents();
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
		// The counter goes up once per onCreate of this activity, so the equality test below can
		// match exactly once.
		userPrefs.setStartCount(userPrefs.getStartCount() + 1);
		// The feedback dialog is offered once, on the app's third start.
		if (userPrefs.getStartCount() == 3)
			new RateFeedback().show(getSupportFragmentManager(), "RATE_FEEDBACK");
		Parsely.startTracking(getApplicationContext());
        MFApp.onCreateDefaultActivity();
		// With Chromecast set up, the cast button is prepared and a listener object is kept for
		// onResume and onPause; otherwise the button is hidden from the layout.
		if(ChromeCastUtils.isChromeCastConfigured(this)){
			mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
			mCastStateListener = new CastStateListener() {
				@Override
				public void onCastStateChanged(int newState) {
				}
			};
		}else{
			findViewById(R.id.media_route_button).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.w("", "SectionFront::onNewIntent()");
	}

	/**
	 * Starts an ActionX session on every create. The install event is logged only while
	 * isFirstLaunch() returns false; storing true afterwards stops later starts from logging it
	 * again.
	 */
	private void logActionXEvents() {
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
		ActionX.startAppSession(this);

		if(!userPrefs.isFirstLaunch()) {
			userPrefs.setIsFirstLaunch(true);
			ActionX.logAppInstall(this);
		}
	}

	/**
	 * Handles three stored push states. If nothing is configured, a Yes/No dialog stores the
	 * user's choice and initializes push with true as the second argument. Otherwise push is
	 * initialized right away with false as the second argument; any stored value other than
	 * pushDisabled enables it. Exceptions are caught so push setup can never stop onCreate.
	 */
	private void showUAConfigDialog() {
		try {
			if (Utils.shallUsePush(this)) {
				final Resources res = getResources();
				final AppPrefs appPrefs = new AppPrefs(this);
				final ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
				final SectionFront front = this;
				int pushPrefs = userPrefs.getUserPrefsForPushNotifications();

				if (pushPrefs == res.getInteger(R.integer.pushNotConfigured)) {
					Runnable yesRunnable = new Runnable() {
						@Override
						public void run() {
							userPrefs.setUserPrefsForPushNotifications(res.getInteger(R.integer.pushEnabled));
							PushNotification.intitialize(front.getApplicationContext(), true, true);
						}
					};

					Runnable noRunnable = new Runnable() {
						@Override
						public void run() {
							userPrefs.setUserPrefsForPushNotifications(res.getInteger(R.integer.pushDisabled));
							PushNotification.intitialize(front.getApplicationContext(), true, false);
						}
					};

					Utils.showDialog(this, getString(R.string.push_dialog_title),
							appPrefs.getPaperName() + " " + getString(R.string.push_dialog_text), "Yes", "No", yesRunnable, noRunnable);
				} else {
					boolean enable = true;

					if (pushPrefs == res.getInteger(R.integer.pushDisabled)) {
						enable = false;
					}
					PushNotification.intitialize(front.getApplicationContext(), false, enable);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.w("", "SectionFront::onConfigurationChanged()");
		// The refreshing state and timestamp text are read from the old views before
		// setContentView replaces them; otherwise they would be lost.
		boolean refreshing = false;
		PullToRefresh refreshLayout = getRefreshLayout();
		
		if(refreshLayout != null) {
			refreshing = refreshLayout.isRefreshing();
		}

		TextView txtTimestamp = (TextView) findViewById(R.id.lastUpdated);
		String strTimestamp = txtTimestamp.getText().toString();

		if(!MFApp.isPhone()) {
			// Rebuild the layout for the new configuration and restore its state
			setContentView(R.layout.section_front);
        	try {
        		setupUI();

				if(refreshing) {
					getRefreshLayout().setRefreshing(true);
				}

				txtTimestamp = (TextView) findViewById(R.id.lastUpdated);

				if(!TextUtils.isEmpty(strTimestamp)) {
					txtTimestamp.setVisibility(View.VISIBLE);
					txtTimestamp.setText(strTimestamp);
				}

				// With no items the empty view is shown at once, so the new layout does not
				// display an empty list.
				if(mContentList == null || mContentList.size() == 0) {
					setEmptyListView(true);
				}

				if(mSection != null) {
					String sectionLabel =  (mSection != null ? mSection.mLabel : "");	
					TextView sectionName = (TextView) findViewById(R.id.sectionName);
					String sectionTitle = Utils.stripHTMLTags(sectionLabel);
					sectionName.setText(sectionTitle);

					// Uses the same adapter choice as updateSection: a timeline gets
					// TimelineAdapter, and a first item of type gallery or video gets the grid.
					// Anything else gets SectionFrontAdapter, now with the column count of the new
					// orientation.
					if(mSection.mSectionType == SectionType.TIMELINE){
						findViewById(R.id.timeline_settings).setVisibility(View.VISIBLE);
						loadTimelineContents();
					} else {
						findViewById(R.id.timeline_settings).setVisibility(View.GONE);
						
						if(mContentList != null && mContentList.size() > 0) {
							String type = mContentList.get(0).getType();
							if(type.equals("gallery") || type.equals("video")) {
								loadGalleryContent();
							} else {
								updateListView();
							}
						}
					}
				}
				
				Weather.setWeather(this, R.id.weatherLayout);
				
				// An adFrequency of zero selects the banner ad; a positive value means ads sit
				// inside the list adapters instead.
				if(getResources().getInteger(R.integer.adFrequency) == 0) {
				    AdUtils.loadBannerAd(this, mSection);
				}

				AlertBar.updateUI();
			} catch(Exception e) {
				e.printStackTrace();
			}

			// A new filter is bound to the views of the rebuilt layout.
			mSectionFilter = new SectionFilter(this);
		}
		
		if(ChromeCastUtils.isChromeCastConfigured(this)){
			mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
		}else{
			findViewById(R.id.media_route_button).setVisibility(View.GONE);
		}

		// super is called last, after the views it may touch already exist.
		super.onConfigurationChanged(newConfig);
	}
    
	/**
	 * Returns true when any of the three is null. A new instance always has a null mListView, so
	 * every fresh activity runs the full init even when the static section survived.
	 */
	private boolean isInitNeeded() {
		return (mListView == null || mSection == null || mSectionFilter == null);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// On a first or new instance, sections are prepared and the activity is built. If
		// preparation fails or throws, a toast is shown and the return skips everything else in
		// onResume, including weather, ads, the cast listener and MFApp.onResumeDefaultActivity.
		if(isInitNeeded()) {
			try {
				if(!SectionHandler.initSections(this, null)) {
					showToast("Something went wrong. Cannot load news. Please try again later");
					return;
				}
			} catch(Exception e) {
				e.printStackTrace();
				showToast("Something went wrong. Cannot load news. Please try again later");
				return;
			}
				
			AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
			initActivity();
		} else {
			SettingsPage settingsPage = SettingsPage.getInstance();
			
			// When the settings page is not in front, the section's last update time is checked. A
			// stale section is reloaded, and a fresh one only gets its in-list ads refreshed.
			if((settingsPage == null || !settingsPage.isVisible())) { 
				if(mSection != null) {
					try {
						long lastUpdated = -1;
						
						if(mSection.mSectionType == SectionHandler.SectionType.TIMELINE) {
							ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
							lastUpdated = userPrefs.getTimelineLastUpdated();
						} else {
							SectionTable dbSections = new SectionTable();
							lastUpdated = dbSections.getLastUpdated(mSection.mSectionId);
						}
						
						if(Utils.isUpdateNeeded(lastUpdated)) {
							SectionHandler.reloadCurrentSection(true);
						} else if(getResources().getInteger(R.integer.adFrequency) > 0) {
							// The ListView returns a HeaderViewListAdapter because setupUI added a
							// header view, so the real adapter is unwrapped before the cast.
							if(mSection != null && mListView.getAdapter() != null) {
								// A gallery or video section also uses the grid TimelineAdapter.
								if(((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter() instanceof TimelineAdapter) {
									TimelineAdapter adapter = (TimelineAdapter) ((HeaderViewListAdapter) 
											mListView.getAdapter()).getWrappedAdapter();
									adapter.refreshAds();
								} else {
									SectionFrontAdapter adapter = (SectionFrontAdapter) ((HeaderViewListAdapter)
											mListView.getAdapter()).getWrappedAdapter();
									adapter.refreshAds();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		if(!MFApp.isPhone()) {
			Weather.setWeather(this, R.id.weatherLayout);	
		}
		
		if(getResources().getInteger(R.integer.adFrequency) == 0) {
		    AdUtils.loadBannerAd(this, mSection);
		}

		AlertBar.update();
		
		// The listener is registered again on each resume, because onPause removes it.
		if(ChromeCastUtils.isChromeCastConfigured(this)){
			mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);		
			ChromeCastUtils.setCastStateListener(this, mCastStateListener);
		}else{
			findViewById(R.id.media_route_button).setVisibility(View.GONE);
		}
		
		MFApp.onResumeDefaultActivity();
	}
	
	@Override
	public void onPause() {
		Log.w("", "SectionFront::onPause()");
		AlertBar.pause();
        MFApp.onPauseDefaultActivity();
		ChromeCastUtils.removeCastStateListener(this, mCastStateListener);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.w("", "SectionFront::onDestroy()");
		Parsely.stopTracking(this);
        MFApp.onDestroyDefaultActivity();
		super.onDestroy();
	}

	@Override
	public void finish() {
		Log.w("", "SectionFront::finish()");
		AlertBar.destroy();
		super.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.w("", "SectionFront::onSaveInstanceState()");
		
		try {
			if(mSection != null) {
				new ConfigPrefs.UserPrefs(this).setLastOpenSectionId(mSection.mSectionId);
			} else {
				new ConfigPrefs.UserPrefs(this).setLastOpenSectionId(0);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.w("", "SectionFront::onRestoreInstanceState()");
	}

	/**
	 * Builds the UI and opens a section. A positive saved id is cleared first, so it is used once,
	 * and then that section is reopened; otherwise the default section loads. mSectionFilter is
	 * created last, so a caught exception leaves it null and the next onResume tries the whole
	 * init again.
	 */
	private void initActivity() {
		Log.w("", "SectionFront::initActivity()");

		int sectionId = 0;
		
		try {
			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
			sectionId = userPrefs.getLastOpenSectionId();
			
			// A saved section id means the sections must be reloaded. The saved id is reset
			// and sectionId is used to open that section after initing
			if(sectionId > 0) {
				userPrefs.setLastOpenSectionId(0);
				
				if(!SectionHandler.initSections(this, null)) {
					showToast("Something went wrong. Cannot load news. Please try again later");
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			setupUI();
			// The listener is registered before a section is chosen, so this activity is already
			// the listener when the section is set.
			SectionHandler.setOnSectionChangeListener(this);
			
			if(sectionId > 0) {
				SectionHandler.setCurrentSection(sectionId);
			} else {
				SectionHandler.loadDefaultSection(false);
			}
			
			mSectionFilter = new SectionFilter(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		Log.w("", "SectionFront::onBackPressed()");
		try {
			int numFragments = getSupportFragmentManager().getBackStackEntryCount();
			
			if(numFragments > 0) {
				getSupportFragmentManager().popBackStackImmediate();

				// The count was read before the pop, so 1 means the stack is now empty and the dim
				// frame behind the settings page can be hidden.
				if(numFragments == 1) {
					if(findViewById(R.id.bg_frame).getVisibility() == View.VISIBLE) {
						findViewById(R.id.bg_frame).setVisibility(View.GONE);	
					}
				}
			} else {
				if(findViewById(R.id.section_filter).getVisibility() == View.VISIBLE) {
					mSectionFilter.show(false);
				} else {
					ActionX.endAppSession(this);
					new ConfigPrefs.UserPrefs(this).setLastOpenSectionId(0);
					super.onBackPressed();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			super.onBackPressed();
		}
	}

	private void showSectionFilter() {
		if(mSectionFilter == null) {
			mSectionFilter = new SectionFilter(SectionFront.this);
		}

		mSectionFilter.show(true);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w("", "SectionFront::onActivityResult()");
        switch(requestCode) {
           case SHOW_ARTICLE :
		        	overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
           		break;
           default :
        	   super.onActivityResult(requestCode, resultCode, data);
           		break;
        }
    }

	@Override
	public void onLowMemory() {
		Log.w("", "onLowMemory()");
		super.onLowMemory();
	}
	
	/**
	 * Looks the view up and configures it once for each layout: listener, spinner colors,
	 * background, and the large spinner size on tablets. After setupUI resets the field, the next
	 * call configures the new view.
	 */
	private PullToRefresh getRefreshLayout() {
		if(mRefreshLayout == null) {
			mRefreshLayout = (PullToRefresh) findViewById(R.id.swipe_container);
			mRefreshLayout.setOnRefreshListener(this);
			mRefreshLayout.setColorSchemeResources(
					R.color.blue,
					R.color.green,
					R.color.orange,
					android.R.color.white);
			mRefreshLayout.setProgressBackgroundColor(R.color.gray);
			if(!MFApp.isPhone())
				mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		}

		return mRefreshLayout;
	}

	/**
	 * A feature story needs an image for the first item. It uses the item's icon path; if that is
	 * empty or the literal "null", it uses the first media entry's thumbnail for video or audio
	 * and its media URL for other types. For example, an empty icon path with media
	 * [{"type":"video","thumbnail":"t.jpg"}] yields "t.jpg" and true. A null mSection or an empty
	 * list throws inside the try, and false is returned.
	 */
	public static boolean isFeatureStoryAvailable() {
		boolean result = false;

		try {
			if (mSection.mUseFeatureStory && mContentList != null) {
				ContentItem lstItem = mContentList.get(0);
				String iconPath = lstItem.getIconPath();

				if (iconPath == null || iconPath.length() == 0 || iconPath.equalsIgnoreCase("null")) {
					String mediaList = lstItem.getMediaList();

					try {
						JSONArray mediaArray = new JSONArray(mediaList);

						if (mediaArray != null && mediaArray.length() > 0 && !mediaArray.isNull(0)) {
							JSONObject mediaContent = mediaArray.getJSONObject(0);
							String type = mediaContent.optString("type");

							if (type.equalsIgnoreCase("video") ||
								type.equalsIgnoreCase("audio")) {
								iconPath = mediaContent.optString("thumbnail");
							} else {
								iconPath = mediaContent.optString("media");
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// optString returns an empty string for a missing key, so a media entry without
				// the needed key also gives false here.
				if (iconPath != null && iconPath.length() > 0 && !iconPath.equalsIgnoreCase("null")) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Wires the views of the current layout, so it must run after every setContentView. Exceptions
	 * are caught, so a failing step skips the rest of the wiring without stopping the caller.
	 */
	private void setupUI() {	
		try {
			if(!MFApp.isPhone()) 
				findViewById(R.id.weatherLayout).setOnClickListener(this);
			
			findViewById(R.id.appIcon).setOnClickListener(this);
			findViewById(R.id.sectionName).setOnClickListener(this);
			
			ImageView btnRefresh = (ImageView) findViewById(R.id.refresh);
			UIUtils.setAppColor(btnRefresh);
            ImageView btnSelectTimelineSections = (ImageView) findViewById(R.id.selectTimelineSections);
            UIUtils.setAppColor(btnSelectTimelineSections);
			// Clearing the cached field makes getRefreshLayout configure the view from the new
			// layout instead of the old one.
			mRefreshLayout = null;
			getRefreshLayout();
			
			// Kept for onScroll, which slides this header out of view and back in.
			header = findViewById(R.id.header);
			mListView = (ListView) findViewById(android.R.id.list);
			// Rows are not handled through item clicks; onClick reads each row's index from its
			// tag, so the header view's extra list position does not shift content indexes.
			mListView.setOnItemClickListener(null);
			mListView.setBackgroundColor(Color.WHITE);
			mListView.setOnScrollListener(this);
			
			View emptyView = findViewById(android.R.id.empty);
			mListView.setTag(emptyView);  // Use the tag property to avoid a call to the findViewById() later
			
			// A spacer of headerHeight at the top of the list. Adding a header also makes
			// getAdapter return a HeaderViewListAdapter wrapper, which onResume depends on.
			TextView listHeader = (TextView)View.inflate(this, R.layout.list_header_layout, null);
            listHeader.setHeight((int) getResources().getDimension(R.dimen.headerHeight));
            mListView.addHeaderView(listHeader);

			View sectionSelector= findViewById(R.id.sectionSelector_button);
			
            if (sectionSelector != null) {
                if(! getResources().getBoolean(R.bool.showMenuIconBorder)) {
                    sectionSelector.setPadding(0, 0,0,0);
                }

                sectionSelector.setClickable(true);
                sectionSelector.setOnClickListener(this);
			}
            ImageView btnTimelineSettings = (ImageView) findViewById(R.id.timeline_settings);
			UIUtils.setAppColor(btnTimelineSettings);
			// The button background is cast to a GradientDrawable so its border can take the app
			// color.
			GradientDrawable myGrad = (GradientDrawable)btnTimelineSettings.getBackground();
			myGrad.setStroke(2, MFApp.getAppColor());
			ProgressBar progress = (ProgressBar)findViewById(android.R.id.progress);
			UIUtils.setAppColor(progress);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while the progress spinner or pull-to-refresh is showing, so no
		// second load or navigation starts during a load.
		if((v == null) || (findViewById(android.R.id.progress).getVisibility() == View.VISIBLE ) || getRefreshLayout().isRefreshing())  {
			return;
		}

		int contentIndex = -1;
		
		try {
			// Content rows carry their index in the tag, and so do share buttons (routed by their
			// id below). A null or non-Integer tag leaves -1, and the click is routed by view id.
			contentIndex = ((Integer)v.getTag()).intValue();
		} catch (Exception e) { }
		
		// Share buttons carry the item index too, so they are excluded here and reach the share
		// branch below instead of opening the item.
		if(contentIndex >= 0 && v.getId() != R.id.share) {
			launchContent(contentIndex);
		} else {
			int id = v.getId();
			
			if(id == R.id.appIcon) {
				// Tapping the logo returns to the default section, except inside a timeline, where
				// it does nothing.
				if(mSection != null && mSection.mSectionType != SectionHandler.SectionType.TIMELINE){
					Analytics.logEvent("Section Navigation", "Logo Tap", null);
					WhizGoogleAnalytics.logEvent("Section Navigation", "Logo Tap", "");
					ComScoreAnalytics.onLogEvent("Section Navigation", "Logo Tap");
					
					SectionHandler.loadDefaultSection(false);
				}
			} else if(id == R.id.refresh) {
				// The progress spinner replaces the refresh button until the reload finishes; the
				// check at the top of onClick blocks clicks meanwhile.
				findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
				findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
				onRefresh();
			} else if(id == R.id.sectionName) {
				if(mListView != null && mContentList != null && mContentList.size() > 0) {
					// Shows the current items again with a lastUpdated of -1, so
					// updateSectionTimestamp reads the stored time and a new adapter is set.
					updateSection(mContentList, -1);
				}	
			} else if (id == R.id.sectionSelector_button) {
				Analytics.logEvent("Section Navigation", "Menu", null);
				WhizGoogleAnalytics.logEvent("Section Navigation", "Menu", "");
				ComScoreAnalytics.onLogEvent("Section Navigation", "Menu");
				
				// The settings page is added to the back stack so onBackPressed can pop it;
				// bg_frame dims the screen behind it.
				getSupportFragmentManager().beginTransaction().addToBackStack(SettingsPage.ID).setCustomAnimations(
						R.anim.slide_in_left, R.anim.do_not_slide).replace(R.id.settingsFragment, new SettingsPage()).commit();

				findViewById(R.id.bg_frame).setVisibility(View.VISIBLE);
			} else if(id == R.id.weatherLayout) {
				try {	
					Analytics.logEvent("Weather", "Selection", null);
					WhizGoogleAnalytics.logScreenView("Weather", "Weather", null, null);
					ComScoreAnalytics.onLogEvent("Weather", "Weather");
					
					// Weather details open only when the weather data holds a details URL;
					// otherwise the tap only logs the analytics event.
					if(Weather.weatherInfo.mWeatherDetailsUrl != null) {
						Intent intent = new Intent(this, Webkit.class);
						intent.putExtra("WebKitUrl", Weather.weatherInfo.mWeatherDetailsUrl);
						intent.putExtra("Title", "Weather");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
				 		overridePendingTransition(R.anim.slide_right_to_middle,R.anim.slide_middle_to_left);
					}
				} catch(Exception e){
					
				}
			} else if(id == android.R.id.closeButton) {
				AlertBar.close();
			} else  if(id == R.id.timeline_settings || id == R.id.selectTimelineSections){
				showSectionFilter();
			}	else  if (id == R.id.share){
				try {
					int index = ((Integer)v.getTag()).intValue();
					
					if (index >= 0) {
						ContentItem album = mContentList.get(index);
						new SharingHelper(this, album.getTitle(), album.getShareUrl()).getSharingChoice();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				try {
					mSectionFilter.show(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * A lastUpdated of -1 means the stored time is used: the timeline time from preferences, or
	 * the section table time, and only when items exist. Any other value is used directly as
	 * milliseconds. When no time is found, the label is hidden.
	 */
	private void updateSectionTimestamp(long lastUpdated) {
		Date lastUpdatedTimeStamp = null;
		TextView txtTimestamp = (TextView) findViewById(R.id.lastUpdated);

		if(mSection == null) {
			txtTimestamp.setVisibility(View.GONE);
		} else {
			try {
				if(lastUpdated == -1) {				
					if(mContentList != null && mContentList.size() != 0) {
						if(mSection.mSectionType == SectionType.TIMELINE) {
							ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
							long timelineLastUpdated = userPrefs.getTimelineLastUpdated();
							
							// A timeline time of 0 or less counts as never updated, so the label
							// stays hidden.
							if(timelineLastUpdated > 0) {
								lastUpdatedTimeStamp = new Date(timelineLastUpdated);
							}
						} else {
							SectionTable dbSections = new SectionTable();
							lastUpdatedTimeStamp = new Date(dbSections.getLastUpdated(mSection.mSectionId));
						}
					} else {
						txtTimestamp.setVisibility(View.GONE);
					}
				} else {
					lastUpdatedTimeStamp = new Date(lastUpdated);
				}
	
				if(lastUpdatedTimeStamp != null) {
					String lastUpdatedLabel = ""; 
					
					int timeFormat = 0;
		            
					try {
						// The system 12/24 setting is read as an integer. If it is missing,
						// timeFormat stays 0 and the 12-hour pattern with AM/PM is used.
						timeFormat = Settings.System.getInt(getContentResolver(), Settings.System.TIME_12_24);
					} catch (SettingNotFoundException e) {
						Log.w("MF", "updateSectionTimestamp(): could not get system default time format");
					}

					SimpleDateFormat sdf = new SimpleDateFormat((timeFormat == 24 ? "MM/dd/yy H:mm" : "MM/dd/yy h:mm a"), Locale.getDefault());
					lastUpdatedLabel += "Updated: " + sdf.format(lastUpdatedTimeStamp);
					
					txtTimestamp.setVisibility(View.VISIBLE);
					txtTimestamp.setText(lastUpdatedLabel);
				} else {
					txtTimestamp.setVisibility(View.GONE);
				}
			} catch(Exception e) {
				e.printStackTrace();
				txtTimestamp.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Columns: 1 on phones, 3 on tablets in landscape, 2 on tablets in portrait. The same rule is
	 * repeated in loadTimelineContents and loadGalleryContent.
	 */
	private void updateListView() {
		int numColumns = 0; 

		if(MFApp.isPhone()) {
			numColumns = 1;
		}
        else if(UIUtils.isLandscape()) {
			numColumns = 3;
		}
        else {
        	numColumns = 2;
        }
		
		SectionFrontAdapter adapter = new SectionFrontAdapter(this, numColumns, true);
		mListView.setAdapter(adapter);
	}

	/**
	 * A timeline mixes items from several sections, so each item's own section is looked up by its
	 * section id there. Other sections return mSection.
	 */
	private NewsSection getSection(int position) {
		NewsSection section;
		
		if(mSection.mSectionType == SectionType.TIMELINE) {
			long sectionId = mContentList.get(position).getSectionID();
			section = SectionHandler.getSection(sectionId);
		} else {
			section = mSection;
		}
		
		return section;
	}
	
	/**
	 * With the paymeter disabled, every item counts as subscribed. Otherwise the item's
	 * subscription status decides. When it is not subscribed and no paymeter overlay is shown, a
	 * locked-content dialog offers login. That login opens the subscription prompt page when
	 * in-app purchase is used, or the login dialog otherwise. In every non-subscribed case the
	 * method returns false, so the caller does not open the content.
	 */
	private boolean isSubscribed(int position) {
		boolean result = false;

		Status status;
		
		if(!PayMeterOverlay.isPayMeterEnabled(this)) {
			status = Status.SL_SUBSCRIBED;
		} else {
			status = Subscription.getStatus(this, mContentList.get(position));
		}

		if(status == Status.SL_SUBSCRIBED) {
			result = true;
		} else {
			if(!PayMeterOverlay.showOverlayIfRequired(this, mContentList.get(position))) {
				Runnable launchLoginActivity = new  Runnable() {
					@Override
					public void run() {
						boolean useIAP = IABConfig.useIAP(SectionFront.this);
						
						if(useIAP) {
							Intent intent = new Intent(SectionFront.this, SubscriptionPromptWebview.class);
							intent.putExtra("CallerActivity", StoryView.class);
							startActivity(intent);
						} else {
							LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
							loginDialogFragment.show(getSupportFragmentManager(), LoginDialogFragment.TAG);
						}
					}
				};
	            
				Utils.showDialog(this, R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, launchLoginActivity, null);
			}
		}

		return result;
	}
	
	@Override
	public void OnPaymeterDialogClosed(boolean loginButtonClicked) {
		if(loginButtonClicked) {
			// The delay runs on a separate thread so the UI thread is not blocked while it waits.
			new  Thread() {
				public void run() {
					try {
						// Short delay before showing the login page, which is shown on the UI thread
						sleep(500);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showLoginPage(false);
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * ignoreIAP forces the login dialog; otherwise the in-app purchase setting chooses between the
	 * dialog and the subscription prompt page. The method returns true in every case.
	 */
	public boolean showLoginPage(boolean ignoreIAP) {
		boolean useIAP = IABConfig.useIAP(SectionFront.this);
		
		if(ignoreIAP || !useIAP) {
			LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
			loginDialogFragment.show(getSupportFragmentManager(), LoginDialogFragment.TAG);
		} else {
			Intent intent = new Intent(this, SubscriptionPromptWebview.class);
			startActivity(intent);
		}

		return true;
	}
	
	@Override
	public void OnAllFreeUsed() {
	}
	
	/**
	 * Opens nothing unless isSubscribed passes. A subType of "360 video" (any letter case) goes to
	 * JWPlayer with the item's URI. Every other item goes to VideoViewer with its position in the
	 * list, plus the label and preroll URL from that item's own section.
	 */
	private void playVideo(int position) {
		if(isSubscribed(position)) {
			NewsSection section = getSection(position);
			
			ContentItem contentItem = mContentList.get(position);
			String subType = contentItem.getSubType();

			if (subType != null && subType.equalsIgnoreCase("360 video")) {
				Intent intent = new Intent(this, JWPlayer.class);
				intent.putExtra("360video_url", contentItem.getUri());
				intent.putExtra("title", contentItem. getTitle());
				startActivity(intent);

			} else {
				Intent videoIntent = new Intent(this, VideoViewer.class);
				videoIntent.putExtra("section_label", section.mLabel);
				videoIntent.putExtra("selected_video_index", position);
                videoIntent.putExtra("preroll_ad_url", section.mPrerollAdUrl);
				
				if(mSection.mSectionType == SectionHandler.SectionType.TIMELINE) {
					videoIntent.putExtra("timeline", true);
				}
				
				startActivity(videoIntent);
			}
		}
	}
	
	/**
	 * Builds the photo list from the item's JSON media list. Each non-null entry gives media URL,
	 * thumbnail and caption, and takes the album's share URL. Null entries are skipped, so the
	 * list can be shorter than count, and an all-null list reaches the toast in launchPhotoViewer.
	 * A missing or empty media list fetches the photos from the server instead.
	 */
	private void showGallery(int position) {
		try {
			if(isSubscribed(position)) {
				ContentItem gallery = mContentList.get(position);
				String mediaList = gallery.getMediaList();
				JSONArray mediaArray = null;
				int count = 0;

				if(mediaList != null && mediaList.length() > 0) {
					mediaArray = new JSONArray(mediaList);
					count = mediaArray.length();
				}

				if(count > 0) {
					Vector<ContentItem> photoList = new Vector<ContentItem>(count);

					for(int i = 0; i < count; i++) {
						if(!mediaArray.isNull(i)) {
							ContentItem photo = new ContentItem();

							JSONObject mediaContent = mediaArray.getJSONObject(i);
							photo.setUrl(mediaContent.optString("media"));
							photo.setIconPath(mediaContent.optString("thumbnail"));
							photo.setDescription(mediaContent.optString("caption"));
							photo.setShareUrl(mContentList.get(position).getShareUrl());

							photoList.add(photo);
						}
					}

					String albumTitle = mContentList.get(position).getTitle();
					launchPhotoViewer(albumTitle, photoList);
				} else {
					getPhotosFromServer(mContentList.get(position));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * The photos are handed over through the static PhotoViewer.mPhotoList, not through the
	 * Intent; only the album title goes in the extras.
	 */
	public void launchPhotoViewer(String albumTitle, Vector<ContentItem> photoList) {
		try {
			if(photoList.size() != 0) {
				PhotoViewer.mPhotoList = photoList;
				Intent intent = new Intent(this, PhotoViewer.class);
				intent.putExtra("AlbumTitle", albumTitle);
				startActivity(intent);
			} else {
				showToast("Sorry! No images in selected album. Please check again later!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the refresh spinner, then on a worker thread tries the network first and the local
	 * gallery content second. The viewer opens if either returns photos; otherwise a toast
	 * appears. The spinner is hidden in finally, so it also closes when a step throws.
	 */
	private void getPhotosFromServer(final ContentItem gallery) {
		getRefreshLayout().show();

		new Thread("getGalleryContents") {
			@Override
			public void run() {
				try {
					Vector<ContentItem> photoList = NetworkHelper.getGalleryContents(SectionFront.this, gallery.getSectionID(), gallery.getContentId());
					
					if(photoList == null || photoList.size() == 0) {
						ContentTable dbContent = new ContentTable();
						photoList = dbContent.getGalleryContent(Database.getDB(), gallery.getContentId(), SectionFront.this);
					}

					if(photoList != null && photoList.size() > 0) {
						launchPhotoViewer(gallery.getTitle(), photoList);
					} else {
						showToastOnUiThread("Sorry! No images in selected album. Please check again later!");
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					getRefreshLayout().hide();
				}
			}
		}.start();
	}

	/**
	 * The list and the item's section are passed to StoryView through static setters, and only the
	 * position goes in the Intent. startActivityForResult is used so onActivityResult can play the
	 * return animation.
	 */
	private void showStory(int position) {
		NewsSection section = getSection(position);

		StoryView.setContentList(mContentList);
		StoryView.setSection(section);
	
		Intent intent = new Intent(this, StoryView.class);
		intent.putExtra("ContentIdPosition", position);

		if(mSection.mSectionType == SectionHandler.SectionType.TIMELINE) {
			intent.putExtra("timeline", true);
		}
		
		startActivityForResult(intent, SHOW_ARTICLE);
   		overridePendingTransition(R.anim.slide_right_to_middle,R.anim.slide_middle_to_left);
	}

	/**
	 * The item type picks the viewer: video and audio go to playVideo, gallery goes to
	 * showGallery, and any other type opens as a story. A null type or a bad position throws and
	 * is caught, so the tap does nothing.
	 */
	private void launchContent(int position) {
		try {
			String type = mContentList.get(position).getType();
			
			switch (type) {
			case "video":
			case "audio":
				playVideo(position);
				break;
			case "gallery":
				showGallery(position);
				break;
			default:
				showStory(position);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the settings page directly, without popping the back stack, and hides the dim frame;
	 * it does nothing when no instance exists.
	 */
	private void closeSectionSelector() {
		SettingsPage settingsPage = SettingsPage.getInstance();
		
		if(settingsPage != null) {
			getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.do_not_slide, R.anim.slide_out_left)
				.remove(settingsPage)
				.commit();
			
			findViewById(R.id.bg_frame).setVisibility(View.GONE);
		}
	}

	@Override
	public void onSectionChanged(NewsSection newSection, boolean forceRefresh) {
		Utils.log("onSectionChanged()");

		AnalyticsData.setSection(newSection.mLabel);
		WhizGoogleAnalytics.logScreenView(newSection.mLabel, newSection.mLabel, null, null);
		ComScoreAnalytics.onLogEvent(newSection.mLabel, newSection.mLabel);
		
		if(getResources().getInteger(R.integer.adFrequency) == 0) {
		    AdUtils.loadBannerAd(this, newSection);
		}

		if(!MFApp.isPhone()) {
			Weather.setWeather(this, R.id.weatherLayout);	
		}
		
		mSection = newSection;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(NetworkHelper.isNetworkConnected(SectionFront.this, false)) {
					if(mListView.getVisibility() == View.VISIBLE) {
						getRefreshLayout().show();
					} else {
						findViewById(R.id.refresh).setVisibility(View.GONE);
						findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
					}
				}

				findViewById(R.id.timeline_settings).setVisibility((mSection.mSectionType == SectionType.TIMELINE) ? View.VISIBLE : View.GONE);
				
				TextView sectionName = (TextView) findViewById(R.id.sectionName);
				String sectionLabel = (mSection != null ? mSection.mLabel : "");
				sectionName.setText(sectionLabel);
			}
		});

		downloadSectionContent(forceRefresh);
	}

	/**
	 * Runs on the download thread. A timeline reads its cache and the time stored in preferences.
	 * Another section reads the database, and reads a time only when items were found, so an empty
	 * cache leaves -1. The cache is shown when a time exists, or when offline so the user sees the
	 * empty view. The time is returned so the caller can decide whether to fetch.
	 */
	private long loadCachedContent() {
		long lastUpdated = -1;
		Vector<ContentItem> contentList;
		
		if(mSection.mSectionType == SectionType.TIMELINE) {
			contentList = TimeLine.getTimelineContentFromCache(this);
			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
			lastUpdated = userPrefs.getTimelineLastUpdated();
		} else {
			ContentTable dbContent = new ContentTable();
			contentList = dbContent.getAllContentList(mSection.mSectionId, false);
			
			if((contentList != null) && (contentList.size() > 0)) {			
				SectionTable dbSections = new SectionTable();
				lastUpdated = dbSections.getLastUpdated(mSection.mSectionId);
			}
		}

		if(lastUpdated > 0 || !NetworkHelper.isNetworkConnected(this, false)) {
			updateSection(contentList, lastUpdated);
		}

		return lastUpdated;
	}

	private void downloadSectionContent(final boolean forceRefresh) {
		new Thread() {
			@Override
			public void run() {
				long lastUpdated = loadCachedContent();

				// A fetch is needed when forced, when nothing was cached (0 or -1), or when
				// Utils.isUpdateNeeded judges the cached time stale. When offline no fetch
				// happens, and loadCachedContent has already shown whatever exists.
				if(forceRefresh || lastUpdated <= 0 || Utils.isUpdateNeeded(lastUpdated)) {			
					if(NetworkHelper.isNetworkConnected(SectionFront.this, false)) {
						Vector<ContentItem> contentList;
						
						if(mSection.mSectionType == SectionType.TIMELINE) {
							contentList = TimeLine.getTimelineContent(SectionFront.this, forceRefresh);
						} else {
							contentList = NetworkHelper.getSectionContents(SectionFront.this, mSection, false);
						}
						// Show the downloaded content when nothing was cached
						// or when the download returned items
						if(lastUpdated <= 0 || (contentList != null && contentList.size() > 0) ) { 
							// Downloaded items are stamped with the current time, and the label
							// then shows this time.
							lastUpdated = new Date().getTime();
							updateSection(contentList, lastUpdated);
						}
					}

					// The spinner is hidden on the UI thread in both branches, whether or not
					// anything was fetched.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getRefreshLayout().hide();
						}
					});
				} else {
					runOnUiThread(new  Runnable() {
						@Override
						public void run() {
							getRefreshLayout().hide();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Can be called from any thread; the work is posted to the UI thread. A non-empty list is
	 * stored as the current Vector, the timestamp is set, and an adapter is chosen: a timeline
	 * gets TimelineAdapter, a first item of type gallery or video gets the grid, and anything else
	 * gets SectionFrontAdapter. An empty or null list clears mContentList and shows the empty
	 * view, or the timeline prompt when no timeline sections can load.
	 */
	public void updateSection(final Vector<ContentItem> contentList, final long lastUpdated) {
		Utils.log("SectionFront.updateSection()");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(contentList != null && contentList.size() != 0) {
					setEmptyListView(false);
					
					mContentList = contentList;
					updateSectionTimestamp(lastUpdated);

					try {
						if(mSection.mSectionType == SectionType.TIMELINE) {
							loadTimelineContents();
						} else {
							String type = contentList.get(0).getType();

							if(type.equals("gallery") || type.equals("video")) {
								loadGalleryContent();
							} else {
								updateListView();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					mContentList = null;

					if(mSection.mSectionType == SectionType.TIMELINE) {
						if(!TimeLine.canLoadTimeline(SectionFront.this)) {
							getRefreshLayout().hide();
							setNoTimelineSectionsView();
						} else {
							setEmptyListView(true);
						}
					} else {
						setEmptyListView(true);
					}
				}
			}
		});
	}

	/**
	 * Reads the empty view from the tag that setupUI stored. When empty, it hides the list and
	 * timestamp and shows the no-content message with a refresh button. Otherwise it shows the
	 * list and hides the empty view and its spinner.
	 */
	private void setEmptyListView(boolean isEmpty) {
		View emptyView = (View)mListView.getTag();
		
		if(isEmpty) {
			mListView.setVisibility(View.GONE);
			
			emptyView.setVisibility(View.VISIBLE);
			TextView msg = (TextView)emptyView.findViewById(android.R.id.message);
			msg.setText(R.string.noContent);
			emptyView.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
			emptyView.findViewById(android.R.id.progress).setVisibility(View.GONE);
			emptyView.findViewById(R.id.selectTimelineSections).setVisibility(View.GONE);
			
			findViewById(R.id.lastUpdated).setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			emptyView.findViewById(android.R.id.progress).setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Posted to the UI thread, so it can be called from anywhere. It shows the
	 * no-timeline-sections message and the selectTimelineSections button, which onClick routes to
	 * showSectionFilter.
	 */
	private void setNoTimelineSectionsView() {
		Runnable runnable = new  Runnable() {
			@Override
			public void run() {
				mContentList = null;
				mListView.setVisibility(View.GONE);
				View emptyView = (View)mListView.getTag();
				emptyView.setVisibility(View.VISIBLE);
				
				TextView msg = (TextView)emptyView.findViewById(android.R.id.message);
				msg.setText(R.string.noTimelineSections);
				
				emptyView.findViewById(R.id.refresh).setVisibility(View.GONE);
				emptyView.findViewById(android.R.id.progress).setVisibility(View.GONE);
				emptyView.findViewById(R.id.selectTimelineSections).setVisibility(View.VISIBLE);
			}
		};
		
		runOnUiThread(runnable);
	}

	@Override
	public void onRefresh() {
		if(mSection != null) {
			SectionHandler.reloadCurrentSection(true);
		}

		AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
		AlertBar.update();
	}

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    View header;
    /**
     * The first visible position from the previous scroll event; onScroll compares against it to
     * tell the scroll direction.
     */
    int prevFirstVisibleItem = 0;
    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
		// Pull-to-refresh works only while position 0 (the header spacer) is the first visible
		// row, so a pull in mid-list scrolls instead of refreshing.
		if(firstVisibleItem == 0) {
			getRefreshLayout().setEnabled(true);
		}
		else {
			getRefreshLayout().setEnabled(false);
		}
        Animation animation = null;
        // Used only when shouldSetVisibility is set, which always assigns a real value first.
        int maskVisibility = View.INVISIBLE;
        boolean shouldSetVisibility = false;

        // A rising first position means scrolling down, which hides the header with the slide-up
        // animation; a falling one shows it again. For example, prev 2 and first 3 hides it; equal
        // values change nothing. The visibility check stops the animation from restarting on every
        // scroll event.
        if (prevFirstVisibleItem < firstVisibleItem) {
            if (header.getVisibility() != View.GONE) {
                animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
                maskVisibility = View.GONE;
                shouldSetVisibility = true;
            }
        } else if (firstVisibleItem < prevFirstVisibleItem){
            if (header.getVisibility()!= View.VISIBLE) {
                animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
               maskVisibility = View.VISIBLE;
               shouldSetVisibility = true;
            }
        }
		if(shouldSetVisibility) {
			header.startAnimation(animation);
			header.setVisibility(maskVisibility);
		}
       prevFirstVisibleItem = firstVisibleItem;
    }

	private void loadTimelineContents() {
		int numColumns = 0; 

		if(MFApp.isPhone()) {
			numColumns = 1;
		}
		else if(UIUtils.isLandscape()) {
			numColumns = 3;
		}
        else {
        	numColumns = 2;
        }

		TimelineAdapter adapter = new TimelineAdapter(this, numColumns);
		mListView.setAdapter(adapter);
	}

	@Override
	public void onTimelineSettingsChanged(boolean isChanged) {
		if(isChanged) {
			if(TimeLine.canLoadTimeline(this)) {
				findViewById(R.id.selectTimelineSections).setVisibility(View.GONE);
				SectionHandler.reloadCurrentSection(true);
			} else {
				setNoTimelineSectionsView();
			}
		}
	}

	/**
	 * Logs gallery analytics each time this adapter is chosen, including rebuilds after a
	 * configuration change, and then shows the items in the grid TimelineAdapter.
	 */
	private void loadGalleryContent() {
		String galleryTitle = Utils.stripHTMLTags(mSection.mLabel);
		
		WhizGoogleAnalytics.logScreenView(galleryTitle, galleryTitle, null, null);
		Analytics.logEvent("Photo Gallery Browser", "Selection", galleryTitle);
		WhizGoogleAnalytics.logEvent("Photo Interactions", "Gallery Opened", galleryTitle, galleryTitle, null, null);
		
		int numColumns = 0; 

		if(MFApp.isPhone()) {
			numColumns = 1;
		}
		else if(UIUtils.isLandscape()) {
			numColumns = 3;
		}
        else {
        	numColumns = 2;
        }

		TimelineAdapter adapter = new TimelineAdapter(this, numColumns);
		mListView.setAdapter(adapter);
	}

/**
 * Counts every entry in the item's JSON media list, null entries included, so it can be higher
 * than the number of photos showGallery builds. A missing, empty or malformed list gives 0.
 */
public static int getPhotoCount(ContentItem gallery) {
		try {
			String mediaList = gallery.getMediaList();

			if(mediaList != null && mediaList.length() > 0) {
				JSONArray mediaArray = new JSONArray(mediaList);
				return mediaArray.length();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

}
