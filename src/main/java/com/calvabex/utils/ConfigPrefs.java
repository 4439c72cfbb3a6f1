/*
 * Wraps two SharedPreferences files behind one getter or setter per key. AppPrefs reads
 * WHIZ_APP_PREFS, returning null, 0 or false for absent keys, and can also write any named file.
 * UserPrefs reads and writes WHIZ_USER_PREFS, where some absent keys fall back to -1 or to integer
 * resources. Every write goes through apply, so readers see the value at once while the disk write
 * happens in the background.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.calvabex.mflib_common.R;

/**
 * Typed access to the two preference files: WHIZ_APP_PREFS (the publication config that
 * JsonParser.parseConfig writes) and WHIZ_USER_PREFS (the user's own state).
 */
public class ConfigPrefs {

	/**
	 * Reads the publication config; apart from the push key setters it writes only through setInt
	 * and setString, which take the file name from the caller.
	 */
	public static class AppPrefs {
		private final Context mContext;
		/**
		 * Opened once per AppPrefs; Android hands out one shared instance per file name within a
		 * process, so writes made elsewhere to WHIZ_APP_PREFS show up here without reopening the
		 * file.
		 */
		private final SharedPreferences mPrefs;

		public AppPrefs(Context context) {
			mContext = context;
			mPrefs = context.getSharedPreferences("WHIZ_APP_PREFS", Context.MODE_PRIVATE);
		}

		/**
		 * Writes to the file named by prefsName, not to mPrefs; with prefsName WHIZ_APP_PREFS the
		 * new value is seen by this object's getters straight away because the instance is shared.
		 */
		public void setInt(String prefsName, String key, int value) {
			mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
		}

		public void setString(String prefsName, String key, String value) {
			mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
		}

		/**
		 * Null is the default for every string key read through here, so callers must expect null
		 * whenever the config lacked that key.
		 */
		private String get(String key) {
			return mPrefs.getString(key, null);
		}

		/**
		 * Each getter below maps one method to one key; the key string must match what the config
		 * writer stores, or the getter always returns null.
		 */
		public String getPaperName() { return get("paper_name"); }
		public String getAboutText() { return get("about_text"); }
		public String getTimezone() { return get("timezone"); }
		public String getCopyrightText() { return get("copyright"); }
		public String getTwitterHandle() { return get("twitter_handle"); }
		public String getIsayEmailId() { return get("isay_email"); }
		public String getIsayTitle() { return get("isay_title"); }
		public String getFeedbackEmailId() { return get("feedback_email"); }
		public String getTermsConditionsUrl() { return get("terms_conditions_url"); }
		public String getPrivacyPolicyUrl() { return get("privacy_policy_url"); }
		public String getForgotPasswordUrl() { return get("forgot_password_url"); }
		public String getLoginHelpUrl() { return get("login_help_url"); }
		public String getFAQUrl() { return get("faq_url"); }
		public String getPayMeterConfig() { return get("paymeter_config_android"); }
		public String getWeatherUrl() { return get("weather_url"); }
		public String getZipCode() { return get("zipcode"); }
		public String getLoginHtml() { return get("login_stub_code"); }
		public String getSubscribeHtml() { return get("auth_stub_code"); }
		public String getLoginUrl() { return get("login_url"); }
		public String getSearchUrl() { return get("search_url"); }
		public String getSearchProductCode() { return get("search_product_code"); }
		// IABConfig parses this as JSON, so an unset value reads as "" rather than null.
		public String getInAppConfig() { return mPrefs.getString("inapp_params", ""); }
		public String getBreakingNewsUrl() { return get("breakingnews_url"); }
		public String getBreakingNewsProductCode() { return get("breakingnews_product_code"); }
		public String getLiveVideoUrl() { return get("live_video_url"); }
		public String getTimelineJSONString() { return get("timeline"); }
		public String getVideoAdKey() { return get("video_ad_key"); }
		public String getBannerAdScript() { return get("banner_adcode"); }
		public String getBannerAdHTMLPath() { return get("banner_ad_path"); }
		public String getBannerBGColor() { return get("banner_bg_color"); }
		public String getFullPageAdScriptPathLandscape() { return get("fullpage_landscape_adcode"); }
		public String getFullPageAdScriptPathPortrait() { return get("fullpage_portrait_adcode"); }
		public String getDfpFullPageAdLandscape() { return get("dfp_fullpage_landscape"); }
		public String getDfpFullPageAdPortrait() { return get("dfp_fullpage_portrait"); }
		public String getPrerollAdUrl() { return get("preroll_url"); }

		/** Tablets use their own unit and fall back to the phone one, as readSectionJson does. */
		public String getDfpBannerAd() {
			// Phones read only the phone unit, with no fallback.
			if (MFApp.isPhone())
				return get("phone_dfp_banner");
			// The default is evaluated first, so both keys are read. For example, a tablet with
			// ipad_dfp_banner unset and phone_dfp_banner set gets the phone unit; with both unset
			// it gets null.
			return mPrefs.getString("ipad_dfp_banner", get("phone_dfp_banner"));
		}

		public String getArticleBannerAd(boolean isLandscape) {
			// Uses the ipad keys on every device, picking landscape or portrait by the flag; null
			// when the chosen key is absent.
			return get(isLandscape ? "ipad_dfp_article_landscape" : "ipad_dfp_article_portrait");
		}

		/**
		 * Integer settings default to 0 when absent, so an unset ad size reads as 0 by 0 and an
		 * unset colour scheme reads as scheme 0.
		 */
		public int getColorScheme() { return mPrefs.getInt("ios_colorscheme", 0); }
		public int getPhotosPerAd() { return mPrefs.getInt("photos_per_ad", 0); }
		public int getBannerAdWidth() { return mPrefs.getInt("banner_ad_width", 0); }
		public int getBannerAdHeight() { return mPrefs.getInt("banner_ad_height", 0); }
		public int getFullPageAdWidthLandscape() { return mPrefs.getInt("fullpage_landscape_width", 0); }
		public int getFullPageAdHeightLandscape() { return mPrefs.getInt("fullpage_landscape_height", 0); }
		public int getFullPageAdWidthPortrait() { return mPrefs.getInt("fullpage_portrait_width", 0); }
		public int getFullPageAdHeightPortrait() { return mPrefs.getInt("fullpage_portrait_height", 0); }

		/**
		 * Feature switches default to false, so each feature stays off unless the stored config
		 * turns it on.
		 */
		public boolean isOfflineModeEnabled() { return mPrefs.getBoolean("offline_mode_enabled", false); }
		public boolean useInAppParsing() { return mPrefs.getBoolean("android_inapp_parsing", false); }
		public boolean useDfpAds() { return mPrefs.getBoolean("dfp_ads", false); }
		public boolean useArticleAds() { return mPrefs.getBoolean("article_ads", false); }

		// Push registration state kept by WhizInterface.
		public String getWhizGcmKey() { return get("whiz_gcm_key"); }
		/**
		 * Stored in the app prefs file next to the config rather than in WHIZ_USER_PREFS.
		 */
		public void setWhizGcmKey(String key) { mPrefs.edit().putString("whiz_gcm_key", key).apply(); }
		public void setWhizPushVersion(int version) { mPrefs.edit().putInt("whiz_push_version", version).apply(); }
	}

	/**
	 * Holds the user's own state. Unlike AppPrefs it also needs Resources, because several getters
	 * take their default from integer resources.
	 */
	public static class UserPrefs {
		private final SharedPreferences mPrefs;
		private final Resources mResources;

		public UserPrefs(Context context) {
			mPrefs = context.getSharedPreferences("WHIZ_USER_PREFS", Context.MODE_PRIVATE);
			mResources = context.getResources();
		}

		/**
		 * Static, so any file can be edited without an instance; removing a key that is absent
		 * leaves the file unchanged.
		 */
		public static void deletePref(String prefsName, String key, Context context) {
			context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().remove(key).apply();
		}

		/**
		 * The overload is picked by the argument's static type, so each key is stored as the type
		 * its setter passes. Reading a key back as another type, for example getInt on the long
		 * LAST_MODIFIED, throws ClassCastException. Each put opens and applies its own editor.
		 */
		private void put(String key, String value) { mPrefs.edit().putString(key, value).apply(); }
		private void put(String key, int value) { mPrefs.edit().putInt(key, value).apply(); }
		private void put(String key, long value) { mPrefs.edit().putLong(key, value).apply(); }
		private void put(String key, boolean value) { mPrefs.edit().putBoolean(key, value).apply(); }

		// Keys cleared by MFApp.onDatabaseChanged
		public long getLastModified() { return mPrefs.getLong("LAST_MODIFIED", 0); }
		public void setLastModified(long value) { put("LAST_MODIFIED", value); }
		public boolean isCacheAvilable() { return mPrefs.getBoolean("IS_CACHE_AVAILABLE", false); }
		public void setCacheAvilable(boolean value) { put("IS_CACHE_AVAILABLE", value); }
		public int getLastOpenSectionId() { return mPrefs.getInt("LAST_OPEN_CATEGORY_ID", 0); }
		public void setLastOpenSectionId(int value) { put("LAST_OPEN_CATEGORY_ID", value); }

		/**
		 * Defaults to -1 rather than 0, so a stored version of 0 can be told apart from no version
		 * at all.
		 */
		public int getLastModifiedVersion() { return mPrefs.getInt("LAST_MODIFIED_VERSION", -1); }
		public void setLastModifiedVersion(int value) { put("LAST_MODIFIED_VERSION", value); }
		public long getTimelineLastUpdated() { return mPrefs.getLong("TIMELINE_LAST_UPDATED", 0); }
		public void setTimelineLastUpdated(long value) { put("TIMELINE_LAST_UPDATED", value); }
		public boolean isFirstLaunch() { return mPrefs.getBoolean("FIRST_LAUNCH", false); }
		public void setIsFirstLaunch(boolean value) { put("FIRST_LAUNCH", value); }
		public int getStartCount() { return mPrefs.getInt("START_COUNT", 0); }
		public void setStartCount(int value) { put("START_COUNT", value); }
		public void setOffline(boolean value) { put("OFFLINE", value); }

		public String getUserSections() { return mPrefs.getString("USER_SECTIONS", null); }
		public boolean hasTimelineSectionSelectionUpdated() { return mPrefs.getBoolean("USER_SECTIONS_UPDATED", false); }
		/**
		 * Both keys go in one editor, so the section list and the updated flag are applied
		 * together. Nothing in this class sets USER_SECTIONS_UPDATED back to false, so after the
		 * first call hasTimelineSectionSelectionUpdated stays true.
		 */
		public void setUserSections(String value) {
			mPrefs.edit().putString("USER_SECTIONS", value).putBoolean("USER_SECTIONS_UPDATED", true).apply();
		}

		public String getLastSearchText() { return mPrefs.getString("LAST_SEARCH_TEXT", null); }
		public void setLastSearchText(String value) { put("LAST_SEARCH_TEXT", value); }
		/** Text zoom in percent. */
		public int getFontSize() { return mPrefs.getInt("FONT_SIZE", mResources.getInteger(R.integer.defaultFont)); }
		public void setFontSize(int value) { put("FONT_SIZE", value); }
		/** Minutes between section refreshes. */
		public int getUpdateInterval() { return mPrefs.getInt("UPDATE_INTERVAL", mResources.getInteger(R.integer.updateInterval)); }
		/**
		 * Stored in minutes; Utils.isUpdateNeeded multiplies the value by 60000, so, for example,
		 * 15 becomes 900000 ms.
		 */
		public void setUpdateInterval(int value) { put("UPDATE_INTERVAL", value); }

		// Login and subscription state
		public boolean isLoggedIn() { return mPrefs.getBoolean("LOGGED_IN", false); }
		/**
		 * Login flags default to false and names to null, so a fresh install reads as logged out.
		 */
		public void setLoggedIn(boolean value) { put("LOGGED_IN", value); }
		public String getLoginName() { return mPrefs.getString("LOGIN_NAME", null); }
		public void setLoginName(String value) { put("LOGIN_NAME", value); }
		public String getPassword() { return mPrefs.getString("PASSWORD", null); }
		public void setPassword(String value) { put("PASSWORD", value); }
		public boolean isLoggedInWithFacebook() { return mPrefs.getBoolean("LOGGED_IN_FACEBOOK", false); }
		public void setLoggedInWithFacebook(boolean value) { put("LOGGED_IN_FACEBOOK", value); }
		public String getFacebookLoginName() { return mPrefs.getString("FACEBOOK_LOGIN_NAME", null); }
		public void setFacebookLoginName(String value) { put("FACEBOOK_LOGIN_NAME", value); }
		public void setGigyaSUID(String value) { put("GIGYA_SUID", value); }
		public String getGigyaAccountInfoJson() { return mPrefs.getString("GIGYA_ACCOUNT_INFO", null); }
		public void setGigyaAccountInfoJson(String value) { put("GIGYA_ACCOUNT_INFO", value); }
		public boolean isSubscribedToFreeContent() { return mPrefs.getBoolean("SUBSCRIBED_TO_FREE_CONTENT", false); }
		public void setSubscribedToFreeContent(boolean value) { put("SUBSCRIBED_TO_FREE_CONTENT", value); }
		public boolean isRestoreSubscription() { return mPrefs.getBoolean("RESTORE_SUBSCRIPTION", false); }
		public void setRestoreSubscription(boolean value) { put("RESTORE_SUBSCRIPTION", value); }
		public String getLinkedGoogleAccount() { return mPrefs.getString("LINKED_GOOGLE_ACCOUNT", null); }
		public void setLinkedGoogleAccount(String value) { put("LINKED_GOOGLE_ACCOUNT", value); }

		// Pay meter and ad counters
		public int getFreeStoryViewedCount() { return mPrefs.getInt("FREE_STORY_VIEWED_COUNT", 0); }
		/**
		 * FREE_STORY_VIEWED_COUNT starts at 0. The month key below defaults to -1, so an unset
		 * month differs from any non-negative month value.
		 */
		public void setFreeStoryViewedCount(int value) { put("FREE_STORY_VIEWED_COUNT", value); }
		public int getLastFreeStoryViewedInMonth() { return mPrefs.getInt("LAST_FREE_STORY_VIEWED_MONTH", -1); }
		public void setLastFreeStoryViewedInMonth(int value) { put("LAST_FREE_STORY_VIEWED_MONTH", value); }
		public int getStoryViewCount() { return mPrefs.getInt("STORY_VIEW_COUNT", 0); }
		public void setStoryViewCount(int value) { put("STORY_VIEW_COUNT", value); }

		// iSay sender details
		public String getUserName() { return mPrefs.getString("USER_NAME", null); }
		public void setUserName(String value) { put("USER_NAME", value); }
		public String getUserPhone() { return mPrefs.getString("USER_PHONE", null); }
		public void setUserPhone(String value) { put("USER_PHONE", value); }
		public String getUserEmail() { return mPrefs.getString("USER_EMAIL", null); }
		public void setUserEmail(String value) { put("USER_EMAIL", value); }

		public String getActionXSession() { return mPrefs.getString("ACTIONX_SESSION", null); }
		public void setActionXSession(String value) { put("ACTIONX_SESSION", value); }

		// Push settings: R.integer.pushEnabled / pushDisabled, pushNotConfigured until chosen
		public int getUserPrefsForPushNotifications() { return mPrefs.getInt("PUSH_PREFS", pushNotConfigured()); }
		/**
		 * PushNotification.setPushEnable writes R.integer.pushEnabled or pushDisabled here; until
		 * then getUserPrefsForPushNotifications returns pushNotConfigured.
		 */
		public void setUserPrefsForPushNotifications(int value) { put("PUSH_PREFS", value); }
		/**
		 * The three Whiz switches use the same resource integers and the same not-configured
		 * default.
		 */
		public int getWhizPushEnabled() { return mPrefs.getInt("WHIZ_PUSH_ENABLED", pushNotConfigured()); }
		public void setWhizPushEnabled(int value) { put("WHIZ_PUSH_ENABLED", value); }
		public int getWhizPushSoundEnabled() { return mPrefs.getInt("WHIZ_PUSH_SOUND", pushNotConfigured()); }
		public void setWhizPushSoundEnabled(int value) { put("WHIZ_PUSH_SOUND", value); }
		public int getWhizPushVibrationEnabled() { return mPrefs.getInt("WHIZ_PUSH_VIBRATION", pushNotConfigured()); }
		public void setWhizPushVibrationEnabled(int value) { put("WHIZ_PUSH_VIBRATION", value); }
		/**
		 * Read from resources on every call, so the default follows the resource value rather than
		 * a constant kept here.
		 */
		private int pushNotConfigured() { return mResources.getInteger(R.integer.pushNotConfigured); }
		/**
		 * WHIZ_PUSH_ID reads as -1 until an id is stored.
		 */
		public int getWhizPushId() { return mPrefs.getInt("WHIZ_PUSH_ID", -1); }
		public void setWhizPushId(int value) { put("WHIZ_PUSH_ID", value); }
	}
}
