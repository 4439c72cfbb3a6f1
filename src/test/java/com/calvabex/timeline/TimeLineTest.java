package com.calvabex.timeline;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.FrontScreen;
import com.calvabex.activity.Screens;
import com.calvabex.activity.SectionFront;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TimeLineTest {
	private static void tapFilterItem(GridView grid, String label) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			if (label.equals(((TextView) item.findViewById(android.R.id.text1)).getText().toString())) {
				grid.performItemClick(item, grid.getFirstVisiblePosition() + i, i);
			}
		}
	}

	@Test
	public void filterPicksTheTimelinesSectionsShownNewestFirstWithoutRepeats() throws Exception {
		SectionFront front = FrontScreen.start();
		assertEquals("My News", ((TextView) front.findViewById(R.id.sectionName)).getText().toString());

		front.findViewById(R.id.timeline_settings).performClick();
		GridView grid = front.findViewById(R.id.sectionList);
		AppRunner.runUntil(() -> grid.getChildCount() > 0, 5000);
		tapFilterItem(grid, "News");
		tapFilterItem(grid, "Football");
		assertEquals("2 sections selected", ((TextView) front.findViewById(R.id.label2)).getText().toString());
		// Each cell shows its own fill: the app colour when selected, white when not.
		Screens.settle(front);
		for (int i = 0; i < grid.getChildCount(); i++) {
			String label = ((TextView) grid.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
			int fill = ((GradientDrawable) grid.getChildAt(i).getBackground()).getColor().getDefaultColor();
			assertEquals(label, label.equals("World") || label.equals("Football") ? MFApp.getAppColor() : Color.WHITE, fill);
		}
		front.onBackPressed();

		FrontScreen.waitFor(front, "Derby day in pictures");
		// World's RSS times and Football's times in the paper's zone (-0500), merged by the moment
		// they name; Football's copy of "Storm closes northern ports" is the same story as World's.
		List<String> newestFirst = Arrays.asList("Talks resume on the river treaty", "Storm closes northern ports", "City win the derby 2-1",
				"Youth team reaches the cup final", "Derby day in pictures", "Rail strike called off");
		assertEquals(newestFirst, FrontScreen.titles(front.findViewById(android.R.id.list)));

		// The next start within the refresh interval reads the timeline back from the database.
		front = FrontScreen.start();
		FrontScreen.waitFor(front, "Derby day in pictures");
		assertEquals(newestFirst, FrontScreen.titles(front.findViewById(android.R.id.list)));

		// Once the timeline is due, picking it fetches only the sections that are due (World, not
		// Football, just opened) and keeps the others' stored stories.
		FrontScreen.openSection(front, "Sports", "Football");
		new ConfigPrefs.UserPrefs(front).setTimelineLastUpdated(1);
		ContentServer.start().fetched.clear();
		FrontScreen.openSection(front, "My News");
		FrontScreen.waitFor(front, "Derby day in pictures");
		assertTrue(ContentServer.start().fetched.toString(), ContentServer.start().fetched.stream().anyMatch(f -> f.startsWith("/feeds/world.xml")));
		assertFalse(ContentServer.start().fetched.stream().anyMatch(f -> f.startsWith("/category/31")));
		assertEquals(newestFirst, FrontScreen.titles(front.findViewById(android.R.id.list)));
	}
}
