/*
 * Counts views of the paid story against the meter in the example config. read opens the story
 * from the news front and records the overlay's message, or null when no overlay starts within a
 * second, then closes it. The overlays list gets one entry per read in order, so the expected list
 * lines up with views 1 to 6. Moving the stored month back makes the next view count in a new
 * month, and the body shows again.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayMeterOverlayTest {
	private static final String BODY = "nine hours";
	/**
	 * Instance field, so each test starts with an empty list.
	 */
	private final List<String> overlays = new ArrayList<String>();

	/** The example config allows 5 paid views a month, with an overlay before the 3rd and the 5th. */
	@Test
	public void paidViewsAreCountedWithAnOverlayAtEachThresholdThenLockedUntilANewMonth() throws Exception {
		SectionFront front = AccountScreens.startInNews();
		for (int view = 1; view <= 5; view++) {
			// Finishing each StoryView lets the next read start again from the front.
			read(front).finish();
		}
		// The sixth view is over the limit: the teaser headline remains but the body is gone.
		String sixth = AccountScreens.html(AccountScreens.page(read(front), AccountScreens.PAID_STORY));
		String threshold = "You have read your 5 free Plus stories this month. Log in to keep reading.";
		// Only the 3rd view and the 5th and 6th show a message; the others add null.
		assertEquals(Arrays.asList(null, null, "You have read 3 of 5 free items for this month. Please login to view complete story.",
				null, threshold, threshold), overlays);
		assertFalse(sixth.contains(BODY));
		assertTrue(sixth.contains("What the council agreed behind closed doors"));

		// The views so far were counted last month.
		new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication())
				.setLastFreeStoryViewedInMonth((Calendar.getInstance().get(Calendar.MONTH) + 11) % 12);
		assertTrue(AccountScreens.html(AccountScreens.page(read(front), AccountScreens.PAID_STORY)).contains(BODY));
	}

	/** Opens the paid story from the front; notes the overlay's message (or null) and closes it. */
	private StoryView read(SectionFront front) throws Exception {
		AccountScreens.tap(front, AccountScreens.PAID_STORY);
		StoryView story = AccountScreens.open(StoryView.class);
		// Null when no PayMeterOverlay starts within 1000 ms.
		Intent shown = AccountScreens.started(PayMeterOverlay.class, 1000);
		if (shown == null) {
			overlays.add(null);
		} else {
			PayMeterOverlay overlay = AppRunner.start(shown);
			overlays.add(((TextView) overlay.findViewById(R.id.message)).getText().toString());
			overlay.findViewById(R.id.cancel).performClick();
		}
		return story;
	}
}
