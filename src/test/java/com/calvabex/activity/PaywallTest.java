package com.calvabex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvabex.AppRunner;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

	@Test
	public void theStartsStoreQueryFindsNoPurchaseAndClearsTheSubscriptionFlags() throws Exception {
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());
		prefs.setSubscribedToFreeContent(true); // left from an earlier store subscription
		prefs.setRestoreSubscription(true);
		prefs.setLinkedGoogleAccount("reader@example.com");
		Screens.start();
		assertTrue(AppRunner.runUntil(() -> !prefs.isSubscribedToFreeContent() && !prefs.isRestoreSubscription()
				&& prefs.getLinkedGoogleAccount() == null, 10000));
	}

	@Test
	public void buyOpensTheSubscriptionPageAndAnUnpaidPurchaseLeavesContentLocked() throws Exception {
		Screens.start();
		Screens.useUpFreeViews();
		AppRunner.<Settings>start(new Intent(RuntimeEnvironment.getApplication(), Settings.class))
				.findViewById(R.id.buySubButton).performClick();
		SubscriptionPromptWebview prompt = Screens.open(SubscriptionPromptWebview.class);
		WebView web = (WebView) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Subscribe to Courier Plus to read on."));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whiz:subscribe");
		assertNotNull(Screens.started(CreateAccount.class, 2000));

		// The billing service holds no paid purchase: after a new start the paid story is still locked.
		SectionFront front = Screens.startInNews();
		Screens.tap(front, Screens.FREE_STORY);
		String paid = Screens.html(Screens.page(Screens.open(StoryView.class), Screens.PAID_STORY));
		assertFalse(paid.contains("nine hours"));
	}
}
