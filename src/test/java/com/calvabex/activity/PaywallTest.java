/*
 * Checks the paywall in three tests. A locked paid story shows its teaser and subscribe stub but
 * not its body, and its comments, media, gallery thumb and video each ask the user to log in. A
 * start with subscription flags left in the preferences clears them when the store query finds no
 * purchase. The buy button opens the subscription prompt, whose subscribe link starts
 * CreateAccount, and the paid story stays locked after a new start.
 */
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
		SectionFront front = AccountScreens.startInNews();
		// With the free views used up, the paid story is locked rather than metered.
		AccountScreens.useUpFreeViews();
		AccountScreens.tap(front, AccountScreens.FREE_STORY);
		StoryView story = AccountScreens.open(StoryView.class);

		// The paid story is a page next to the free one in the same StoryView.
		View page = AccountScreens.page(story, AccountScreens.PAID_STORY);
		String html = AccountScreens.html(page);
		assertTrue(html.contains("What the council agreed behind closed doors"));
		assertTrue(html.contains("Subscribe to Courier Plus to read on."));
		assertFalse(html.contains("nine hours"));

		// The comments dialog is dismissed; the media dialog is accepted and must start
		// SubscriptionPromptWebview within 5 s.
		AccountScreens.asksToLogIn(story.findViewById(R.id.comments)).dismiss();
		AlertDialog media = AccountScreens.asksToLogIn(page.findViewById(R.id.featureImage));
		media.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(AccountScreens.started(SubscriptionPromptWebview.class, 5000));
		// The gallery thumb and the video button on other paid pages must ask to log in in the
		// same way.
		AccountScreens.asksToLogIn(AccountScreens.page(story, "Plus: the budget in charts").findViewById(R.id.thumb)).dismiss();
		AccountScreens.asksToLogIn(AccountScreens.page(story, "Plus video: the mayor answers").findViewById(R.id.playVideo)).dismiss();
	}

	@Test
	public void theStartsStoreQueryFindsNoPurchaseAndClearsTheSubscriptionFlags() throws Exception {
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());
		// Set before the app starts, so the start's store query finds these flags and the linked
		// account to clear.
		prefs.setSubscribedToFreeContent(true); // left from an earlier store subscription
		prefs.setRestoreSubscription(true);
		prefs.setLinkedGoogleAccount("reader@example.com");
		AccountScreens.start();
		// All three values must be cleared within 10 s.
		assertTrue(AppRunner.runUntil(() -> !prefs.isSubscribedToFreeContent() && !prefs.isRestoreSubscription()
				&& prefs.getLinkedGoogleAccount() == null, 10000));
	}

	@Test
	public void buyOpensTheSubscriptionPageAndAnUnpaidPurchaseLeavesContentLocked() throws Exception {
		AccountScreens.start();
		AccountScreens.useUpFreeViews();
		// Settings is started directly rather than from the front.
		AppRunner.<Settings>start(new Intent(RuntimeEnvironment.getApplication(), Settings.class))
				.findViewById(R.id.buySubButton).performClick();
		SubscriptionPromptWebview prompt = AccountScreens.open(SubscriptionPromptWebview.class);
		// The prompt's WebView is the first child of the content view; the data it was given is
		// read back from its shadow.
		WebView web = (WebView) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Subscribe to Courier Plus to read on."));
		// Acts as a tap on the page's subscribe link, which must start CreateAccount within 2 s.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whiz:subscribe");
		assertNotNull(AccountScreens.started(CreateAccount.class, 2000));

		// The billing service holds no paid purchase: after a new start the paid story is still locked.
		SectionFront front = AccountScreens.startInNews();
		AccountScreens.tap(front, AccountScreens.FREE_STORY);
		String paid = AccountScreens.html(AccountScreens.page(AccountScreens.open(StoryView.class), AccountScreens.PAID_STORY));
		// No paid purchase was recorded, so after a new start the paid story is still without its
		// body.
		assertFalse(paid.contains("nine hours"));
	}
}
