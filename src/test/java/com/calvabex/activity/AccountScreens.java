package com.calvabex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the paywall and account tests do on screen: start the app, open items, read pages and dialogs. */
final class AccountScreens {
	static final String PAID_STORY = "Inside the council budget talks";
	static final String FREE_STORY = "Harbour bridge reopens after repairs";

	private AccountScreens() {}

	/** Starts the app from its launcher; returns its section front. */
	static SectionFront start() throws Exception {
		ContentServer.start();
		Activity front = AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		assertTrue(front instanceof SectionFront);
		return (SectionFront) front;
	}

	/** Starts the app from its launcher and opens the News section. */
	static SectionFront startInNews() throws Exception {
		SectionFront front = start();
		SectionHandler.loadSection(SectionHandler.getSection(1), true);
		assertTrue(AppRunner.runUntil(() -> row(front, PAID_STORY) != null && !busy(front), 20000));
		return front;
	}

	/** This month's free views are used up, as after reading the last one the pay meter allows. */
	static void useUpFreeViews() {
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());
		prefs.setFreeStoryViewedCount(5);
		prefs.setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
	}

	/** Taps the section front's row of the item with this title. */
	static void tap(SectionFront front, String title) {
		row(front, title).performClick();
	}

	/** The next activity the app started of this class (others started before it are passed over), or null. */
	static Intent started(Class<? extends Activity> cls, long timeoutMs) throws InterruptedException {
		Intent[] found = new Intent[1];
		AppRunner.runUntil(() -> {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		}, timeoutMs);
		return found[0];
	}

	static <T extends Activity> T open(Class<T> cls) throws Exception {
		Intent intent = started(cls, 10000);
		assertNotNull(cls.getSimpleName() + " was not started", intent);
		return AppRunner.start(intent);
	}

	/** Turns the story pager to the item with this title and returns its page once it shows the item. */
	static View page(StoryView story, String title) throws InterruptedException {
		int index = 0;
		for (ContentTable.ContentItem item : StoryView.getContentList()) {
			if (item.getTitle().equals(title))
				break;
			index++;
		}
		((ViewPager) story.findViewById(R.id.pager)).setCurrentItem(index);
		View[] page = new View[1];
		assertTrue(AppRunner.runUntil(() -> (page[0] = findPage(story, title)) != null, 20000));
		return page[0];
	}

	/** The story pager's page that shows this text, or null. */
	static View findPage(StoryView story, String text) {
		for (Fragment f : story.getSupportFragmentManager().getFragments()) {
			if (f.getView() != null && shows(f.getView(), text))
				return f.getView();
		}
		return null;
	}

	/** Opens the menu's settings tab over the section front. */
	static void openSettingsTab(SectionFront front) throws InterruptedException {
		front.findViewById(R.id.sectionSelector_button).performClick();
		AppRunner.runUntil(() -> front.findViewById(R.id.setting) != null, 5000);
		front.findViewById(R.id.setting).performClick();
		assertTrue(AppRunner.runUntil(() -> front.findViewById(R.id.loginPrompt) != null, 5000));
	}

	/** The login dialog the activity shows. */
	static LoginDialogFragment loginDialog(FragmentActivity activity) throws InterruptedException {
		LoginDialogFragment[] dialog = new LoginDialogFragment[1];
		assertTrue(AppRunner.runUntil(() -> (dialog[0] = (LoginDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(LoginDialogFragment.TAG)) != null && dialog[0].getView() != null, 5000));
		return dialog[0];
	}

	/** Types the user and password into the login form (of a dialog or the settings) and taps its login button. */
	static void logIn(View form, String user, String password) {
		((EditText) form.findViewById(R.id.userName)).setText(user);
		((EditText) form.findViewById(R.id.password)).setText(password);
		form.findViewById(R.id.login).performClick();
	}

	/** The HTML the app gave the page's web view. */
	static String html(View page) {
		return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	/** Taps the view and checks that the app answers with the locked-content dialog; leaves it open. */
	static AlertDialog asksToLogIn(View view) {
		ShadowAlertDialog.reset();
		view.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog after tapping " + view, dialog);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.locked_content_msg), shadowOf(dialog).getMessage());
		return dialog;
	}

	private static boolean busy(SectionFront front) {
		return front.findViewById(android.R.id.progress).getVisibility() == View.VISIBLE
				|| ((PullToRefresh) find(front.getWindow().getDecorView(), PullToRefresh.class)).isRefreshing();
	}

	/** The row of the item with this title, scrolling the list to it. */
	private static View row(SectionFront front, String title) {
		ListView list = front.findViewById(android.R.id.list);
		for (int position = 0; ; position++) {
			View view = text(list, title);
			while (view != null && !(view.getTag() instanceof Integer))
				view = view.getParent() instanceof View ? (View) view.getParent() : null;
			if (view != null || position >= list.getCount())
				return view;
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean shows(View view, String title) {
		if (view instanceof WebView) {
			return shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
					&& shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.contains(title);
		}
		if (view instanceof TextView)
			return title.equals(((TextView) view).getText().toString().trim());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), title))
					return true;
			}
		}
		return false;
	}

	private static View text(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = text(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static View find(View view, Class<?> cls) {
		if (cls.isInstance(view))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
