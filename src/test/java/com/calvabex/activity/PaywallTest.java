package com.calvabex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
	@Test
	public void lockedPaidStoryShowsTeaserAndStubAndLockedCommentsMediaGalleriesAndVideosAskToLogIn() throws Exception {
		SectionFront front = Screens.startInNews();
		Screens.useUpFreeViews();
		Screens.tap(front, Screens.FREE_STORY);
		StoryView story = Screens.open(StoryView.class);

		View page = Screens.page(story, Screens.PAID_STORY);
		String html = Screens.html(page);
		assertTrue(html.contains("What the council agreed behind closed doors"));
		assertTrue(html.contains("Subscribe to Courier Plus to read on."));
		assertFalse(html.contains("nine hours"));

		Screens.asksToLogIn(story.findViewById(R.id.comments)).dismiss();
		AlertDialog media = Screens.asksToLogIn(page.findViewById(R.id.featureImage));
		media.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(Screens.started(SubscriptionPromptWebview.class, 5000));
		Screens.asksToLogIn(Screens.page(story, "Plus: the budget in charts").findViewById(R.id.thumb)).dismiss();
		Screens.asksToLogIn(Screens.page(story, "Plus video: the mayor answers").findViewById(R.id.playVideo)).dismiss();
	}
}
