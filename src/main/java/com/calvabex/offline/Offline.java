/*
 * Downloads every news section for offline reading, reporting progress through one status-bar
 * notification with id 0. downloadAllSections walks the main sections, descending into subsections
 * where they exist, and calls downloadSection for each. That step refetches content when an update
 * is due or reuses stored content, then loads images synchronously through ImageLoader.
 * notifyProgress uses the static notification manager and builder, which only downloadAllSections
 * assigns, so it must run first. isDownloading is true for the length of that call, including when
 * it fails.
 */
package com.calvabex.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Offline extends SectionHandler {

	/**
	 * Shared by every image load in this class.
	 */
	private static final DisplayImageOptions imgOptions = Utils.getImageOptions();
	private static NotificationManager mNotifyManager;
	private static NotificationCompat.Builder mBuilder;
	public static boolean isDownloading = false;

	public static void downloadAllSections(Context context, boolean downloadStoryImage, boolean downloadGalleries) {
		try {
			isDownloading = true;
			mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(context);

			AppPrefs pref = new AppPrefs(context);

			mBuilder.setContentTitle("Offline Data Download- " + pref.getPaperName()).setContentText("Download in progress").setSmallIcon(R.drawable.ic_stat_name).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
			int mainSectionCount = mMainSectionList.size();
			NewsSection mainSection, subSection;
			int subSectionCount;
			for (int i = 0; i < mainSectionCount; i++) {
				mainSection = mMainSectionList.get(i);
				// A main section with subsections is not downloaded itself; only its subsections
				// are.
				if (mainSection.mSubSectionList != null && mainSection.mSubSectionList.size() > 0) {
					subSectionCount = mainSection.mSubSectionList.size();
					for (int j = 0; j < subSectionCount; j++) {
						subSection = mainSection.mSubSectionList.get(j);
						downloadSection(context, subSection, downloadStoryImage, downloadGalleries, mainSectionCount, i);
					}
				} else
					downloadSection(context, mainSection, downloadStoryImage, downloadGalleries, mainSectionCount, i);
			}
			// A progress of (0, 0, false) removes the bar, and reusing id 0 replaces the progress
			// notification with the completion one.
			mBuilder.setContentText("Download complete").setProgress(0, 0, false).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			mNotifyManager.notify(0, mBuilder.build());

			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// An extra 500 ms vibration is added when the ringer is silent or on vibrate.
			if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
			}
			UserPrefs userPref = new UserPrefs(context);
			// Reached only if no section threw, because downloadSection rethrows its failures and
			// the catch below skips this step.
			userPref.setOffline(true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isDownloading = false;
		}
	}

	private static void downloadSection(Context context, NewsSection section, boolean downloadStoryImage, boolean downloadGalleries, int mainSectionCount, int currentItem) {
		try {
			// Saved, ISAY, search-result and webkit sections are skipped.
			if (section.mSectionType == SectionType.SAVED)
				return;
			if (section.mSectionType == SectionType.ISAY)
				return;
			if (section.mSectionType == SectionType.SEARCH_RESULTS)
				return;
			if (section.mSectionType == SectionType.WEBKIT)
				return;

			// Progress here is by main-section index, so every subsection of one main section
			// shows the same value; main section i=2 of 5 shows 40%.
			notifyProgress(section.mLabel, mainSectionCount, currentItem);
			SectionTable sectionTable = new SectionTable();
			long lastUpdated = sectionTable.getLastUpdated(section.mSectionId);
			Vector<ContentItem> contentList = null;
			if (Utils.isUpdateNeeded(lastUpdated))
				contentList = NetworkHelper.getSectionContents(context, section, false);
			else {
				// With no update due and no images requested, the section has nothing to do.
				if (downloadStoryImage == true || downloadGalleries == true) {
					// Only load existing data when story images or galleries are to be downloaded
					ContentTable ctable = new ContentTable();
					contentList = ctable.getAllContentList(section.mSectionId, false);
				} else {
					return;
				}
			}
			if (contentList != null && contentList.size() > 0) {
				// The first item's type decides the section kind. Gallery sections need
				// downloadGalleries, video and audio sections get no image prefetch, and every
				// other type is treated as stories.
				if (contentList.get(0).getType().equals("gallery")) {
					if (downloadGalleries == true) {
						downloadGallerySection(context, section, contentList);
					}
				} else if (!contentList.get(0).getType().equals("video") && !contentList.get(0).getType().equals("audio")) {
					if (downloadStoryImage == true) {
						downloadStorySection(context, section, contentList);
					}
				}
			}
		} catch (Exception e) {
			// A failed section fails the run, so it is not marked as available offline.
			throw new RuntimeException(e);
		}
	}

	private static void downloadStorySection(Context context, NewsSection section, Vector<ContentItem> contentList) {
		ContentItem storyItem;
		int storyCount;
		String sectionName = section.mLabel;
		storyCount = contentList.size();
		for (int i = 0; i < storyCount; i++) {
			storyItem = contentList.get(i);
			// Switches progress to per-story within the section; story i=9 of 20 shows 45%.
			notifyProgress(sectionName, storyCount, i);
			downloadThumbnail(context, storyItem, true);
		}
	}

	private static void downloadGallerySection(Context context, NewsSection section, Vector<ContentItem> contentList) {
		ContentItem gallery;
		int galleryCount;
		String sectionName = section.mLabel;
		galleryCount = contentList.size();
		for (int i = 0; i < galleryCount; i++) {
			gallery = contentList.get(i);
			notifyProgress(sectionName, galleryCount, i);
			downloadThumbnail(context, gallery, false);
			// A gallery gets its cover thumbnail plus every thumbnail and full image in its media
			// list.
			downloadGalleryPhotos(context, section, gallery);
		}
	}

	/**
	 * Parses the item's JSON media list; a null or empty list downloads nothing and null entries
	 * are skipped. optString returns "" for a missing key. Any exception stops the remaining
	 * photos of this gallery and is printed, not rethrown.
	 */
	private static void downloadGalleryPhotos(Context context, NewsSection section, ContentItem gallery) {
		try {
			int photoCount = 0;
			JSONArray mediaArray = null;
			String mediaList = gallery.getMediaList();
			if (mediaList != null && mediaList.length() > 0) {
				mediaArray = new JSONArray(mediaList);
				photoCount = mediaArray.length();
			}
			if (photoCount > 0) {
				String sectionName = section.mLabel;
				JSONObject mediaContent;
				String thumbnail, imagePath;
				for (int i = 0; i < photoCount; i++) {
					if (!mediaArray.isNull(i)) {
						notifyProgress(sectionName, photoCount, i);
						mediaContent = mediaArray.getJSONObject(i);
						thumbnail = mediaContent.optString("thumbnail");
						ImageLoader.getInstance().loadImageSync(thumbnail, imgOptions);
						imagePath = mediaContent.optString("media");
						ImageLoader.getInstance().loadImageSync(imagePath, imgOptions);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void downloadThumbnail(Context context, ContentItem content, boolean alsoDownloadFullImage) {
		try {
			String thumbPath = content.getIconPath();
			// An icon path that is null, empty or the literal text "null" counts as missing. The
			// first media entry is then used: its thumbnail for video or audio, otherwise its
			// media URL.
			if (thumbPath == null || thumbPath.length() == 0 || thumbPath.equalsIgnoreCase("null")) {
				JSONArray media;
				String mediaList = content.getMediaList();
				if (mediaList != null)
					try {
						media = new JSONArray(mediaList);
						if (media != null && media.length() > 0 && !media.isNull(0)) {
							JSONObject mediaItem = media.getJSONObject(0);
							String mediaType = mediaItem.optString("type");
							if (mediaType.equalsIgnoreCase("video") || mediaType.equalsIgnoreCase("audio")) {
								thumbPath = mediaItem.optString("thumbnail");
							} else {
								thumbPath = mediaItem.optString("media");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			ImageLoader.getInstance().loadImageSync(thumbPath, imgOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The percentage is current/total×100, rounded; index 1 of 3 gives 33.33, shown as 33. Indexes
	 * are zero-based, so the bar stops at (n-1)/n until the completion message clears it. Every
	 * caller passes a total above zero.
	 */
	private static void notifyProgress(String sectionName, int totalItems, int currentItem) {
		double completePercent = ((double) currentItem / (double) totalItems) * 100;
		try {
		int downloadedContentInPercent = (int) Math.round(completePercent);
		mBuilder.setContentText("Downloading: " + sectionName);
        mBuilder.setProgress(100, downloadedContentInPercent, false);
		mNotifyManager.notify(0, mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
