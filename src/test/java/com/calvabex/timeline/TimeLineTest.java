package com.calvabex.timeline;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.FrontScreen;
import com.calvabex.activity.SectionFront;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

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
	}
}
