package com.calvabex.utils;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.garrotor.advert.Category;
import com.garrotor.advert.LocationPermissionDelegate;
import com.garrotor.advert.SplashAdManager;
import com.garrotor.advert.StoragePermissionDelegate;
import com.garrotor.advert.VerveAdSDK;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.Database;
import com.calvabex.logging.Logging;
import com.calvabex.mflib_common.R;
import com.calvabex.ua.PushNotification;

/**
 * Application class of the app. This is a subclass of MultiDexApplication,
 * so declare this class in your app's Manifest.xml under application tag by this name.<br>
 * <br>
 * Example: (application android:name="com.calvabex.utils.MFApp")<br>
 * <br>
 * Your app's application class can extend this MFApp class and override the
 * required functions.
 * 
 */
public class MFApp extends MultiDexApplication implements Database.DatabaseChangeListener {

	public static AdUtils.AdCodeProcessor bannerAdProcessor = null;
	public static AdUtils.AdCodeProcessor interstitialAdProcessor = null;
	/**
	 * This stays null until onCreate runs. getAppColor, getDeviceType, the is* checks and
	 * getMFAppContext all depend on it.
	 */
	private static Context mContext = null;
	private static int appColor = 0;
	private static ExternalSDKHandler xSDKHandler = null;

	public static int getAppColor() {
		// 0 means "not loaded yet", so a stored color scheme of 0 is re-read on every call.
		if (appColor == 0) {
			appColor = new ConfigPrefs.AppPrefs(mContext).getColorScheme();
		}
		return appColor;
	}

	/**
	 * Use this method to register the ExternalSDKHandler object if any SDK is used to support some features.
	 * @param externalSDKHandler
	 */
	public static void setExternalSDKHandler(ExternalSDKHandler externalSDKHandler){
		// Only one handler is kept. A later call replaces it, and null turns all forwarding off.
		xSDKHandler = externalSDKHandler;
	}

	/**
	 * Forwards the onCreate event of the default activity to the registered ExternalSDKHandler, if any.
	 * Use {@link #setExternalSDKHandler(ExternalSDKHandler)} to register it.
	 */
	public static void onCreateDefaultActivity(){
		if(xSDKHandler != null){
			xSDKHandler.onCreateDefaultActivity();
		}
	}

	/**
	 * Forwards the onResume event of the default activity to the registered ExternalSDKHandler, if any.
	 * Use {@link #setExternalSDKHandler(ExternalSDKHandler)} to register it.
	 */
	public static void onResumeDefaultActivity(){
		if(xSDKHandler != null){
			xSDKHandler.onResumeDefaultActivity();
		}
	}

	/**
	 * Forwards the onPause event of the default activity to the registered ExternalSDKHandler, if any.
	 * Use {@link #setExternalSDKHandler(ExternalSDKHandler)} to register it.
	 */
	public static void onPauseDefaultActivity(){
		if(xSDKHandler != null){
			xSDKHandler.onPauseDefaultActivity();
		}
	}

	/**
	 * Forwards the onDestroy event of the default activity to the registered ExternalSDKHandler, if any.
	 * Use {@link #setExternalSDKHandler(ExternalSDKHandler)} to register it.
	 */
	public static void onDestroyDefaultActivity(){
		if(xSDKHandler != null){
			xSDKHandler.onDestroyDefaultActivity();
		}
	}

	/**
	 * Returns the sections created by the registered ExternalSDKHandler, or null if none is registered.
	 */
	public static SectionHandler.NewsSection[] createSections(){
		if(xSDKHandler != null){
			return xSDKHandler.createSections();
		}
		// Callers must handle null when no handler is registered.
		return null;
	}

	/**
	 * Forwards the selected section to the registered ExternalSDKHandler, if any.
	 * Use {@link #setExternalSDKHandler(ExternalSDKHandler)} to register it.
	 *
	 * @param selectedSection
	 */
	public static void onSectionSelected(SectionHandler.NewsSection selectedSection){
		if(xSDKHandler != null){
			xSDKHandler.onSectionSelected(selectedSection);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.log(getClass().getSimpleName() + "::onCreate()");
		Logging.initialize(this);
		// Assigned before the modules below start, so the static getters have a context from this
		// point on.
		mContext = this;
		new LocationHelper().buildGoogleApiClient(this);
		// The listener is set before initApp opens the database, so it is in place for any change
		// raised there.
		Database.setDatabaseChangeListener(this);
		initApp();
		PushNotification.startUp(this);
		ComScoreAnalytics.initComScore(getApplicationContext());
		final String keyword = getResources().getString(R.string.my_partner_keyword);
		// The ad SDK starts only when the partner keyword resource is non-empty.
		if (!TextUtils.isEmpty(keyword)) {
			initVerveAdSDK(keyword);
		}
	}

	private void initVerveAdSDK(final String keyword) {
		// Initialize the VerveAdSDK and start the splash ad manager once it is ready.
		try {
			// The splash manager and permission delegates are set up only inside the callback,
			// once the SDK hands back its instance. A failure here is printed and startup
			// continues.
			VerveAdSDK.initialize(this,
					keyword,
					new VerveAdSDK.InitializationListener() {

						@Override
						public void onInitialized(final VerveAdSDK verveAdSDK) {
							SplashAdManager splashAdManager = SplashAdManager.instance();
							splashAdManager.setAdKeyword(keyword);
							splashAdManager.setCategory(Category.NEWS_AND_INFORMATION);
							splashAdManager.setShowSplashImageOnAppStart(true);
							splashAdManager.start();

							verveAdSDK.setLocationPermissionDelegate(new LocationPermissionDelegate()
							{
								@Override
								public boolean shouldAdLibraryRequestLocationPermission()
								{
									// Returning true lets the ad library ask for location
									// permission itself.
									return true;
								}
							});

							verveAdSDK.setStoragePermissionDelegate(new StoragePermissionDelegate()
							{
								@Override
								public boolean shouldAdLibraryRequestStoragePermission()
								{
									return true;
								}

							});

							verveAdSDK.setLogPrintLevel(Log.INFO);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to initialize all required modules.
	 */
	private void initApp() {
		Database.initDatabase(this);
		WhizGoogleAnalytics.initCustomDimensions(this);
		initImageLoader(getApplicationContext());
	}

	/*
	 * Initialize ImageLoader
	 */
	private static void initImageLoader(Context context) {
		// Loads run on the image loader's own default thread pools, newest request first, so they
		// hold up no other background task. The disk cache is capped at 50 * 1024 * 1024 =
		// 52,428,800 bytes, and only one size per image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY -2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public void onDatabaseChanged() {
		Utils.log(getClass().getSimpleName() + "::onDatabaseChanged()");
		// After a database change these cache markers and the timeline time are cleared. Stored
		// values that described the old data are then not reused.
		ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "LAST_MODIFIED", this);
		ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "IS_CACHE_AVAILABLE", this);
		ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "LAST_OPEN_CATEGORY_ID", this);
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
		userPrefs.setTimelineLastUpdated(0L);
	}

	/**
	 * Returns the configured device type.
	 */
	public static int getDeviceType() {
		// Read from a resource, so the device type follows resource qualifiers, and each is* check
		// compares it with another resource integer.
		return mContext.getResources().getInteger(R.integer.deviceType);
	}

	public static boolean isPhone() {
		int deviceType = getDeviceType();
		int typePhone = mContext.getResources().getInteger(R.integer.phone);
		return deviceType == typePhone;
	}

	public static boolean is7InchTab() {
		int deviceType = getDeviceType();
		int type7InchTab = mContext.getResources().getInteger(R.integer.tab7);
		return deviceType == type7InchTab;
	}

	public static boolean is10InchTab() {
		int deviceType = getDeviceType();
		int type10InchTab = mContext.getResources().getInteger(R.integer.tab10);
		return deviceType == type10InchTab;
	}

	public static Context getMFAppContext(){
		return mContext;
	}
}
