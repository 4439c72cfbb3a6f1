package com.calvabex.ua;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.calvabex.mflib_common.R;
import com.calvabex.ua.NotificationTagList.NotificationTag;
import com.calvabex.utils.ConfigPrefs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The push settings the user edits: the push, sound and vibration switches and the tags of the
 * notification_config lists. Tag edits stay here until saveEnabledTags stores them (user prefs)
 * and sends them to the push service. Until tags are first stored, every tag is enabled.
 */
public class PushNotification {
	private static final String ENABLED_TAGS = "push_enabled_tags";

	private final Context mContext;
	private final List<NotificationTagList> mTagLists;
	private final Set<String> mEnabledTags = new HashSet<String>();

	public PushNotification(Context context) {
		mContext = context;
		mTagLists = NotificationTagList.read(context);
		undoTagEdits();
	}

	public static boolean ready() {
		return PushNotificationData.isReady();
	}

	public static void startUp(Application application) {
		PushNotificationData.startUp(application);
	}

	/**
	 * Applies the user's push choice (prompted: asked just now) and registers the stored tags,
	 * both once the push service is ready.
	 */
	public static void intitialize(Context context, boolean prompted, boolean enable) {
		PushNotificationData.setPushEnabled(enable);
		PushNotificationData.setTags(new PushNotification(context).mEnabledTags);
	}

	public List<NotificationTagList> getNotificationTags() {
		return mTagLists;
	}

	public boolean isTagEnabled(String tag) {
		return mEnabledTags.contains(tag);
	}

	public void enableTag(String tag) {
		mEnabledTags.add(tag);
	}

	public void disableTag(String tag) {
		mEnabledTags.remove(tag);
	}

	public void saveEnabledTags() {
		getPrefs().edit().putStringSet(ENABLED_TAGS, new HashSet<String>(mEnabledTags)).apply();
		PushNotificationData.setTags(new HashSet<String>(mEnabledTags));
	}

	/**
	 * The default is every tag of the lists.
	 */
	public void setDefaults() {
		mEnabledTags.clear();
		for (NotificationTagList tagList : mTagLists) {
			for (NotificationTag tag : tagList.getTags())
				mEnabledTags.add(tag.getTag());
		}
	}

	/**
	 * Back to the stored tags, or to the defaults when none were stored.
	 */
	public void undoTagEdits() {
		Set<String> saved = getPrefs().getStringSet(ENABLED_TAGS, null);
		if (saved == null) {
			setDefaults();
		} else {
			mEnabledTags.clear();
			mEnabledTags.addAll(saved);
		}
	}

	public void clearAllTags() {
		mEnabledTags.clear();
	}

	public boolean isSoundEnable() {
		return PushNotificationData.isEnableSound();
	}

	public void setSoundEnable(boolean enable) {
		PushNotificationData.enableSound(enable);
	}

	public boolean isVibrationEnable() {
		return PushNotificationData.isEnableVibration();
	}

	public void setVibrationEnable(boolean enable) {
		PushNotificationData.enableVibration(enable);
	}

	public boolean isPushEnable() {
		return PushNotificationData.isEnablePush();
	}

	/**
	 * Also stored as the user's push choice, which SectionFront applies at each start.
	 */
	public void setPushEnable(boolean enable) {
		new ConfigPrefs.UserPrefs(mContext).setUserPrefsForPushNotifications(mContext.getResources()
				.getInteger(enable ? R.integer.pushEnabled : R.integer.pushDisabled));
		PushNotificationData.setPushEnabled(enable);
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences("WHIZ_USER_PREFS", Context.MODE_PRIVATE);
	}
}
