/*
 * Walks the offline download flow end to end. The offline screen is opened from the section
 * front's menu and Cancel is checked to finish it. The screen is then reopened, the main-image and
 * full-gallery boxes are ticked, and a download is started. The test waits for notification 0 to
 * read "Download complete" and checks that the content server saw requests for section feeds,
 * images and both gallery image sizes. Finally it cuts the network and opens Sports, then
 * Football, expecting a stored story to appear.
 */
package com.calvabex.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SettingsFragmentTest;
import com.calvabex.activity.StoryViewTest;
import com.calvabex.activity.SettingsPage;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineOptionsTest {
	/**
	 * Clicks every row whose NewsSection label matches, passing the position as the id. It then
	 * idles the main looper so the work the click posts runs before the caller goes on. Every item
	 * in the list must be a NewsSection, or the cast fails.
	 */
	private static void pick(ListView list, String label) {
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(((NewsSection) list.getItemAtPosition(i)).mLabel)) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadFetchesSectionsImagesAndGalleriesThenSectionsOpenOffline() throws Exception {
		SectionFront front = SettingsFragmentTest.openMenu();
		front.findViewById(R.id.offline).performClick();
		OfflineOptions options = AppRunner.follow(front, 5000);
		options.findViewById(R.id.btnCancel).performClick();
		assertTrue(options.isFinishing());

		front.findViewById(R.id.offline).performClick();
		options = AppRunner.follow(front, 5000);
		// Turned on a phone, the options keep the phone's (opaque) theme.
		options.onConfigurationChanged(options.getResources().getConfiguration());
		TypedArray theme = options.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
		assertFalse(theme.getBoolean(0, false));
		((CheckBox) options.findViewById(R.id.chkMainArticleImg)).setChecked(true);
		((CheckBox) options.findViewById(R.id.chkFullGalleries)).setChecked(true);
		// Both image caches are emptied so the download has to fetch the images from the server
		// rather than find them cached.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		ContentServer server = ContentServer.start();
		// Earlier requests are cleared so the checks below see only what this download fetched.
		server.fetched.clear();
		options.findViewById(R.id.btnDownload).performClick();
		NotificationManager nm = (NotificationManager) front.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls for up to 30000 ms; notification 0 must exist and its text must be "Download
		// complete".
		assertTrue(AppRunner.runUntil(() -> shadowOf(nm).getNotification(0) != null
				&& "Download complete".equals(String.valueOf(shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))), 30000));
		String fetched = server.fetched.toString();
		// Paths are matched as substrings of the joined request list, so "?thumb" and "?photo"
		// tell apart the two sizes fetched for the same gallery image.
		for (String path : new String[] {"/category/31?", "/category/32?", "/images/green.png", "/images/purple.png?thumb", "/images/purple.png?photo"}) {
			assertTrue(path + " not in " + fetched, fetched.contains(path));
		}

		ConnectivityManager cm = (ConnectivityManager) front.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both the active network info and all networks makes the device look offline, so
		// the sections opened next must come from what was downloaded.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
		// Sports is picked in the parent list first, then Football in the child list.
		pick(SettingsPage.getInstance().getView().findViewById(android.R.id.list), "Sports");
		pick(SettingsPage.getInstance().getView().findViewById(R.id.childList), "Football");
		assertTrue(AppRunner.runUntil(() -> StoryViewTest.find(front.findViewById(android.R.id.list), "City win the derby 2-1") != null, 10000));
	}
}
