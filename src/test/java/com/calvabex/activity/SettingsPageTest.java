/*
 * Tests the menu and its tabs on a tall screen. These cover the section list with parents and
 * children, webkit and iSay sections, back handling, search and the saved stories list. openTab
 * opens the menu only when its background frame is hidden, then picks a tab. Each runUntil(() ->
 * false, n) just lets the app run for n milliseconds, since its condition never holds. Search
 * checks use the content server's fetched list, which records every path requested, so searches
 * can be counted. The saved tests put stories into the ContentTable database, either directly or
 * through the story page's save button, and then remove them again.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu (SettingsPage) and its Sections, Search and Saved tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsPageTest {
	private static void openTab(SectionFront front, int tab) throws Exception {
		if (front.findViewById(R.id.bg_frame).getVisibility() != View.VISIBLE) {
			front.findViewById(R.id.sectionSelector_button).performClick();
			AppRunner.runUntil(() -> false, 200);
		}
		front.findViewById(tab).performClick();
		AppRunner.runUntil(() -> false, 200);
	}

	/**
	 * Only texts with the label id are section names; the rows' other texts are skipped.
	 */
	private static List<String> labels(View list) {
		List<String> out = new ArrayList<>();
		for (TextView tv : FrontScreen.texts(list)) {
			if (tv.getId() == R.id.label) {
				out.add(tv.getText().toString());
			}
		}
		return out;
	}

	@Test
	public void menuListsTheSectionsAndOpensThem() throws Exception {
		SectionFront front = FrontScreen.start();
		openTab(front, R.id.menu);
		for (int tab : new int[] {R.id.menu, R.id.saved, R.id.search, R.id.setting}) {
			assertEquals(View.VISIBLE, front.findViewById(tab).getVisibility());
		}
		assertEquals(Arrays.asList("My News", "News", "World", "Sports", "Classifieds", "iSay", "Photos", "Video"),
				labels(front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list)));
		// A parent shows its children; a child switches the front and closes the menu.
		FrontScreen.pickSection(front, "Sports");
		AppRunner.runUntil(() -> false, 200);
		assertEquals(Arrays.asList("Football", "Sports Plus"), labels(front.findViewById(R.id.childList)));
		FrontScreen.pickSection(front, "Football");
		FrontScreen.waitFor(front, "City win the derby 2-1");
		assertEquals("Football", ((TextView) front.findViewById(R.id.sectionName)).getText().toString());
		// Picking a child loads its stories, renames the front and hides the menu's frame.
		assertEquals(View.GONE, front.findViewById(R.id.bg_frame).getVisibility());
		// A webkit section opens its page; back closes the menu.
		FrontScreen.pickSection(front, "Classifieds");
		Intent page = FrontScreen.nextStarted(front);
		assertEquals(Webkit.class.getName(), page.getComponent().getClassName());
		assertEquals("https://localhost:8443/pages/classifieds.html", page.getStringExtra("WebKitUrl"));
		front.onBackPressed();
		// Back from the webkit section leaves nothing on the fragment back stack.
		assertEquals(0, front.getSupportFragmentManager().getBackStackEntryCount());
		// An iSay section opens the iSay dialog.
		FrontScreen.pickSection(front, "iSay");
		AppRunner.runUntil(() -> false, 200);
		DialogFragment isay = (DialogFragment) front.getSupportFragmentManager().findFragmentByTag("ISAY_DIALOG_FRAGMENT");
		assertTrue(isay instanceof ISay && isay.getDialog().isShowing());
		// Three backs follow: the first closes the iSay dialog, the second leaves the app running,
		// and the last, on the bare front, finishes it.
		isay.getDialog().onBackPressed();
		front.onBackPressed();
		assertTrue(!front.isFinishing());
		// Back on the front ends the app.
		front.onBackPressed();
		assertTrue(front.isFinishing());
	}

	@Test
	public void searchTabShowsTheServersResults() throws Exception {
		SectionFront front = FrontScreen.start();
		openTab(front, R.id.search);
		EditText term = front.findViewById(R.id.searchText);
		ListView results = ((View) term.getParent()).findViewById(android.R.id.list);
		TextView message = ((View) term.getParent()).findViewById(android.R.id.message);
		// Searching with an empty term shows no message and no rows.
		term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppRunner.runUntil(() -> false, 500);
		assertEquals("", message.getText().toString());
		assertEquals(0, results.getChildCount());
		// A pressed row shades its white from a little darker to a little lighter, which for white is white.
		StateListDrawable selector = (StateListDrawable) results.getSelector();
		GradientDrawable pressed = (GradientDrawable) selector.getStateDrawable(selector.findStateDrawableIndex(new int[] {android.R.attr.state_pressed}));
		assertArrayEquals(new int[] {0x99F8F8F8, 0x76FFFFFF, 0xA9FFFFFF}, pressed.getColors());

		// A tap on the search icon (its touch goes down, moves and lifts) searches once.
		term.setText("harbour bridge");
		// Clearing the fetch log lets the count below show exactly one search request.
		ContentServer.start().fetched.clear();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// The touches land two pixels from the right edge at mid-height, where the search icon
			// sits.
			term.dispatchTouchEvent(MotionEvent.obtain(t, t, action, term.getWidth() - 2, term.getHeight() / 2, 0));
		}
		FrontScreen.waitFor(front, "Results for \"harbour bridge\"");
		AppRunner.runUntil(() -> results.getChildCount() > 0, 5000);
		AppRunner.runUntil(() -> false, 500);
		// The term's words become path segments, so "harbour bridge" is fetched as
		// /search/harbour/bridge.
		assertEquals(1, ContentServer.start().fetched.stream().filter(f -> f.startsWith("/search/harbour/bridge")).count());
		assertEquals(Arrays.asList("Harbour bridge reopens after repairs"), FrontScreen.titles(results));
		results.performItemClick(results.getChildAt(0), 0, 0);
		Intent story = FrontScreen.nextStarted(front);
		assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
		assertEquals("Harbour bridge reopens after repairs",
				StoryView.getContentList().get(story.getIntExtra("ContentIdPosition", -1)).getTitle());

		// A later search with fewer results: a layout pass before they are handed to the list does not throw.
		term.setText("zeppelin");
		term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Polls up to 100 times 50 ms, five seconds in all, for the server to receive the zeppelin
		// search.
		for (int i = 0; i < 100 && !ContentServer.start().fetched.contains("/search/zeppelin"); i++)
			Thread.sleep(50);
		Thread.sleep(500); // the search thread has its list; the main thread has not run since
		// The list is measured and laid out by hand at 480 px wide, as a frame would do, before
		// the main looper runs again.
		results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		results.layout(0, 0, 480, results.getMeasuredHeight());
		FrontScreen.waitFor(front, "No results for \"zeppelin\"");
		assertEquals(0, results.getAdapter().getCount());

		// Switching to Saved and back must keep the last term in the search field.
		openTab(front, R.id.saved);
		openTab(front, R.id.search);
		assertEquals("zeppelin", ((EditText) front.findViewById(R.id.searchText)).getText().toString());
	}

	@Test
	public void savedTabMarksAPaidStoryOfAPaidSection() throws Exception {
		SectionFront front = FrontScreen.start();
		ContentTable content = new ContentTable();
		// News (product PLUS, with a login page) holds the paid "Inside the council budget talks".
		assertTrue(AppRunner.runUntil(() -> content.saveStory("a1002", 1), 5000));
		try {
			openTab(front, R.id.saved);
			ListView saved = front.findViewById(R.id.listView);
			AppRunner.runUntil(() -> saved.getChildCount() > 0, 5000);
			TextView title = (TextView) Screens.find(saved, v -> v.getId() == R.id.title && ((TextView) v).getText().toString().trim().equals("Inside the council budget talks"));
			// A single image span marks the title as paid.
			assertEquals(1, ((Spanned) title.getText()).getSpans(0, title.length(), ImageSpan.class).length);
		} finally {
			content.removeSavedStory("a1002", 1);
		}
	}

	@Test
	public void savedTabListsSavedStoriesAndDropsAnUnsavedOne() throws Exception {
		SectionFront front = FrontScreen.start();
		// Save a story from its page.
		Activity story = AppRunner.start(FrontScreen.tapStory(front, "Storm closes northern ports"));
		// Saving on the story page and going back puts the story in the saved list.
		story.findViewById(R.id.save).performClick();
		story.onBackPressed();

		openTab(front, R.id.saved);
		ListView saved = front.findViewById(R.id.listView);
		AppRunner.runUntil(() -> saved.getChildCount() > 0, 5000);
		assertEquals(Arrays.asList("Storm closes northern ports"), FrontScreen.titles(saved));
		// Open it from the list, unsave it there, and come back.
		saved.performItemClick(saved.getChildAt(0), 0, 0);
		Intent open = FrontScreen.nextStarted(front);
		Activity again = AppRunner.start(open);
		assertEquals("Storm closes northern ports",
				StoryView.getContentList().get(open.getIntExtra("ContentIdPosition", -1)).getTitle());
		// Tapping save on an already saved story unsaves it and finishes the page.
		again.findViewById(R.id.save).performClick();
		assertTrue(again.isFinishing());
		// The front did not really start the page, so the page's result code and intent are handed
		// to the front by hand.
		shadowOf(front).receiveResult(open, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		AppRunner.runUntil(() -> false, 200);
		// With its only story gone, the list hides and the empty message shows.
		assertEquals(View.GONE, saved.getVisibility());
		FrontScreen.waitFor(front, "No saved stories.");
	}
}
