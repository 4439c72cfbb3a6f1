/*
 * Robolectric tests of the story pager (StoryView): page content, moving by swipe and by quick
 * list, text zoom, saving and unsaving, sharing and comments. Its public static helpers are reused
 * by other tests. The helpers build on each other: openFront waits for the headline row, openStory
 * taps it and follows to the pager, and page, webView and html read the current page's fragment,
 * its WebView and the HTML loaded into it. Each of those three returns null until its object
 * exists, so it can serve as a waiting condition. Saved-story tests clear the saved table first
 * because its contents outlast a test, and the share test needs installShareApps to register
 * targets before the share dialog opens.
 */
package com.calvabex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.pager.StoryDetailFragment;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryViewTest {
	/**
	 * Title of the story that openStory taps on the front and whose page the tests check.
	 */
	public static final String HEADLINE = "Talks resume on the river treaty";

	public static Activity openFront() throws Exception {
		Activity front = FrontScreen.start();
		ListView list = front.findViewById(android.R.id.list);
		// Polls up to 20 s, scrolling the list each time until the headline row exists.
		AppRunner.runUntil(() -> scrollTo(list, HEADLINE) != null, 20000);
		return front;
	}

	/** Taps the headline on the front and waits for its page. */
	public static FragmentActivity openStory(Activity front) throws Exception {
		// find returns the TextView itself; the first ancestor tagged with an Integer is the row
		// that takes the click.
		View row = find(front.findViewById(android.R.id.list), HEADLINE);
		while (!(row.getTag() instanceof Integer)) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Follows to the activity the click started, then waits until its current page has been
		// given HTML.
		FragmentActivity story = AppRunner.follow(front, 10000);
		AppRunner.runUntil(() -> html(story) != null, 10000);
		return story;
	}

	public static FragmentActivity openFirstStory() throws Exception {
		return openStory(openFront());
	}

	/** The row showing the item with this title, scrolled into view as the user would. */
	static View scrollTo(ListView list, String title) {
		// Stops once the title is on screen or every adapter position has been checked. On a
		// matching item it selects that position and lays the list out again so the row gets
		// created. Example: a headline at position 12 with 8 rows showing selects 12, and the next
		// find succeeds.
		for (int i = 0; find(list, title) == null && i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof ContentTable.ContentItem && title.equals(((ContentTable.ContentItem) item).getTitle())) {
				list.setSelection(i);
				list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			}
		}
		// Null if the title never became visible.
		return find(list, title);
	}

	public static View find(View view, String text) {
		// Matches the whole text exactly, not a substring.
		return Screens.find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	/** The page the pager shows now. */
	public static StoryDetailFragment page(FragmentActivity story) {
		// The pager also keeps fragments for neighbouring pages; the shown page is the one whose
		// resId argument equals the current item and whose view exists.
		int current = ((ViewPager) story.findViewById(R.id.pager)).getCurrentItem();
		for (Fragment f : story.getSupportFragmentManager().getFragments()) {
			if (f instanceof StoryDetailFragment && f.getArguments().getInt("resId") == current && f.getView() != null) {
				return (StoryDetailFragment) f;
			}
		}
		// Null while the current page's fragment or view is not yet created.
		return null;
	}

	public static WebView webView(FragmentActivity story) {
		StoryDetailFragment page = page(story);
		return page == null ? null : page.getView().findViewById(R.id.webView);
	}

	/** The HTML the current page's WebView was given, or null. */
	public static String html(FragmentActivity story) {
		WebView web = webView(story);
		// Null until loadDataWithBaseURL has been called on this page's WebView; the shadow
		// records the last such call.
		return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	static String index(Activity story) {
		return ((TextView) story.findViewById(R.id.storyIndex)).getText().toString();
	}

	public static List<String> savedTitles() {
		List<String> titles = new ArrayList<>();
		// A null list counts as no saved stories.
		List<ContentTable.ContentItem> saved = new ContentTable().getSavedContentList();
		if (saved != null) {
			for (ContentTable.ContentItem item : saved) {
				titles.add(item.getTitle());
			}
		}
		return titles;
	}

	/** Removes every saved story; the database handle may outlive another test. */
	static void clearSaved() {
		// Reads the list once, then removes each entry by asset id and section id.
		List<ContentTable.ContentItem> left = new ContentTable().getSavedContentList();
		for (int i = 0; left != null && i < left.size(); i++) {
			new ContentTable().removeSavedStory(left.get(i).getAssetId(), left.get(i).getSectionID());
		}
	}

	/** Opens the menu's Saved tab, taps the saved story in this row and waits for its page. */
	static FragmentActivity openSaved(Activity front, int row) throws Exception {
		// Opens the section menu, waits for the Saved tab, then waits for the list to hold more
		// than row children, so the requested row is on screen.
		front.findViewById(R.id.sectionSelector_button).performClick();
		AppRunner.runUntil(() -> front.findViewById(R.id.saved) != null, 2000);
		front.findViewById(R.id.saved).performClick();
		AppRunner.runUntil(() -> front.findViewById(R.id.listView) != null
				&& ((ListView) front.findViewById(R.id.listView)).getChildCount() > row, 3000);
		ListView savedList = front.findViewById(R.id.listView);
		// The row index is passed as both position and id.
		savedList.performItemClick(savedList.getChildAt(row), row, row);
		FragmentActivity saved = AppRunner.follow(front, 5000);
		AppRunner.runUntil(() -> html(saved) != null, 5000);
		return saved;
	}

	/** Installs share targets for text/plain, as apps on the device would be. */
	public static void installShareApps() {
		Application app = RuntimeEnvironment.getApplication();
		// Each target is registered as a handler for ACTION_SEND with text/plain, with a package,
		// an activity name and a label.
		for (String[] target : new String[][] {{"com.google.android.gm", "Gmail"}, {"com.whatsapp", "WhatsApp"}}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = target[0];
			info.activityInfo.name = target[0] + ".Share";
			info.activityInfo.nonLocalizedLabel = target[1];
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = target[0];
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
	}

	/** Opens the share dialog, checks it lists the installed apps and picks Gmail; returns what Gmail receives. */
	public static Intent shareToGmail(Activity story) throws Exception {
		story.findViewById(R.id.share).performClick();
		ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.custom_share_list);
		// Exactly the two targets installShareApps added are listed, in the order it added them.
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("Gmail", ((com.calvabex.shareintentutils.App) apps.getAdapter().getItem(0)).getTitle());
		assertEquals("WhatsApp", ((com.calvabex.shareintentutils.App) apps.getAdapter().getItem(1)).getTitle());
		// Position 0 picks the first target; no row view is passed.
		apps.performItemClick(null, 0, 0);
		// A one-element array lets the lambda hand the started intent out.
		Intent[] sent = new Intent[1];
		// Polls up to 5 s because the share intent is started after the pick.
		AppRunner.runUntil(() -> (sent[0] = shadowOf(story).getNextStartedActivity()) != null, 5000);
		return sent[0];
	}

	@Test
	public void pagerShowsTheStoryAndMovesBySwipeAndQuickList() throws Exception {
		FragmentActivity story = openFirstStory();
		ViewPager pager = story.findViewById(R.id.pager);
		int count = pager.getAdapter().getCount();
		String html = html(story);
		// The first page carries the headline, the source, the time and the body, and the index
		// reads 1 of the adapter count.
		assertTrue(html.contains(HEADLINE));
		assertTrue(html.contains("Courier Wire"));
		assertTrue(html.contains("10:05 AM"));
		assertTrue(html.contains("Delegates from both banks met again today."));
		assertEquals("1 of " + count, index(story));

		// Moving the pager loads another page, so this waits again until the new page has HTML.
		pager.setCurrentItem(1);
		AppRunner.runUntil(() -> html(story) != null, 5000);
		assertTrue(html(story).contains(StoryView.getContentList().get(1).getTitle()));
		assertEquals("2 of " + count, index(story));

		ListView quickList = story.findViewById(R.id.storylist);
		// Builds row 2's view straight from the adapter to read its title, then clicks it as the
		// list would.
		View row = quickList.getAdapter().getView(2, null, quickList);
		String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
		quickList.performItemClick(row, 2, 2);
		AppRunner.runUntil(() -> html(story) != null, 5000);
		// Quick-list position 2 moves the pager to item 2, shown as 3 of the count.
		assertEquals(2, pager.getCurrentItem());
		assertEquals("3 of " + count, index(story));
		assertTrue(html(story).contains(title));
	}

	@Test
	public void fontSizeSetsTextZoomAndIsKept() throws Exception {
		FragmentActivity story = openFirstStory();
		story.findViewById(R.id.fontSize).performClick();
		assertEquals(View.VISIBLE, story.findViewById(R.id.fontSettings).getVisibility());
		((SeekBar) story.findViewById(R.id.seekBar)).setProgress(4);
		assertEquals(160, webView(story).getSettings().getTextZoom());

		((ViewPager) story.findViewById(R.id.pager)).setCurrentItem(2);
		AppRunner.runUntil(() -> html(story) != null, 5000);
		assertEquals(160, webView(story).getSettings().getTextZoom());

		// A freshly opened pager comes back with progress 4 and zoom 160, so the setting survives
		// the activity.
		story.finish();
		FragmentActivity again = openFirstStory();
		assertEquals(4, ((SeekBar) again.findViewById(R.id.seekBar)).getProgress());
		assertEquals(160, webView(again).getSettings().getTextZoom());
	}

	@Test
	public void saveStoresTheStoryAndUnsaveInSavedSectionClosesPager() throws Exception {
		Activity front = openFront();
		// The saved section must hold only this story.
		clearSaved();
		FragmentActivity story = openStory(front);
		ImageView save = story.findViewById(R.id.save);
		// Save toggles: the first click stores the story and shows the saved icon, the second
		// removes it and shows the unsaved icon.
		save.performClick();
		assertTrue(savedTitles().contains(HEADLINE));
		assertEquals(R.drawable.saved, shadowOf(save.getDrawable()).getCreatedFromResId());
		save.performClick();
		assertFalse(savedTitles().contains(HEADLINE));
		assertEquals(R.drawable.unsaved, shadowOf(save.getDrawable()).getCreatedFromResId());

		// Saved once more so the Saved tab holds exactly this story.
		save.performClick();
		story.finish();
		assertEquals(List.of(HEADLINE), savedTitles());
		FragmentActivity saved = openSaved(front, 0);
		assertTrue(html(saved).contains(HEADLINE));
		// Unsaving the only story in the saved pager finishes it with RESULT_OK and AllRemoved
		// set.
		saved.findViewById(R.id.save).performClick();
		assertTrue(saved.isFinishing());
		assertEquals(StoryView.RESULT_OK, shadowOf(saved).getResultCode());
		assertTrue(shadowOf(saved).getResultIntent().getBooleanExtra("AllRemoved", false));
		assertTrue(savedTitles().isEmpty());
	}

	@Test
	public void unsavingAMiddleStoryInSavedCountsTheStoryNowShownOnce() throws Exception {
		Activity front = openFront();
		clearSaved();
		ContentTable table = new ContentTable();
		// Three stories are saved into section 2; opening row 1 shows the middle one, 2 of 3.
		for (String asset : new String[] {"w201", "w202", "w203"}) {
			assertTrue(table.saveStory(asset, 2));
		}
		FragmentActivity saved = openSaved(front, 1);
		assertEquals("2 of 3", index(saved));

		List<String> webtrends = WebtrendsDataCollector.getInstance().events;
		// Emptied so that only the events sent by the unsave are counted.
		webtrends.clear();
		saved.findViewById(R.id.save).performClick();
		// After the removal the pager shows the story that moved into the middle place, 2 of 2,
		// and it must be counted as viewed exactly once.
		assertEquals("2 of 2", index(saved));
		assertEquals(webtrends.toString(), 1, webtrends.stream().filter(e -> e.contains("Article Viewed")).count());
		// Cleared again so later tests find no saved stories.
		clearSaved();
	}

	@Test
	public void shareSendsTitleAndLinkToTheChosenApp() throws Exception {
		installShareApps();
		FragmentActivity story = openFirstStory();
		Intent sent = shareToGmail(story);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.google.android.gm", sent.getPackage());
		assertEquals("Article from The Example Courier", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is built from the story title and its story link with id w201.
		assertEquals("Title:\n" + HEADLINE + "\n\nLink:\nhttps://localhost:8443/pages/story.html?id=w201\n\n(Sent from The Example Courier)",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void commentsOpenInTheInAppBrowser() throws Exception {
		FragmentActivity story = openFirstStory();
		// Comments opens Webkit titled Comments, loading the comments page for the same story id.
		story.findViewById(R.id.comments).performClick();
		Activity comments = AppRunner.follow(story, 2000);
		assertTrue(comments instanceof Webkit);
		assertEquals("Comments", ((TextView) comments.findViewById(android.R.id.title)).getText().toString());
		assertEquals("https://localhost:8443/pages/comments.html?id=w201",
				shadowOf((WebView) comments.findViewById(R.id.webkit)).getLastLoadedUrl());
	}
}
