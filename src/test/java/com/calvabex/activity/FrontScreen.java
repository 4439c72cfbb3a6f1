package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

import static org.junit.Assert.assertNotNull;

/** Starts the app up to its section front and finds and taps what is on screen, as a user would. */
public final class FrontScreen {
	private FrontScreen() {}

	/** Starts the server (with no replaced replies) and the app, and waits for the front's first rows. */
	public static SectionFront start() throws Exception {
		ContentServer.start().replies.clear();
		SectionFront front = (SectionFront) AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		ListView list = front.findViewById(android.R.id.list);
		PullToRefresh refresh = front.findViewById(R.id.swipe_container);
		AppRunner.runUntil(() -> list.getChildCount() > 1 && !refresh.isRefreshing(), 20000);
		return front;
	}

	/** Opens the menu (unless open) and taps the sections with these labels in turn (a parent, then its child). */
	public static void pickSection(SectionFront front, String... labels) throws Exception {
		if (front.findViewById(R.id.bg_frame).getVisibility() != View.VISIBLE) {
			front.findViewById(R.id.sectionSelector_button).performClick();
		}
		for (String label : labels) {
			View item = waitFor(front, label);
			while (!(item.getParent() instanceof ListView)) {
				item = (View) item.getParent();
			}
			ListView list = (ListView) item.getParent();
			int pos = list.getPositionForView(item);
			list.performItemClick(item, pos, pos);
		}
	}

	/** Picks a section from the menu and waits until the front shows it, loaded. */
	public static void openSection(SectionFront front, String... labels) throws Exception {
		pickSection(front, labels);
		TextView name = front.findViewById(R.id.sectionName);
		PullToRefresh refresh = front.findViewById(R.id.swipe_container);
		View progress = front.findViewById(android.R.id.progress);
		AppRunner.runUntil(() -> name.getText().toString().equals(labels[labels.length - 1]) && !refresh.isRefreshing()
				&& progress.getVisibility() != View.VISIBLE, 20000);
	}

	/** Waits until a shown TextView holds this text (exactly, or failing that as a part) and returns it. */
	public static TextView waitFor(Activity activity, String text) throws Exception {
		TextView[] found = new TextView[1];
		View refresh = activity.findViewById(R.id.swipe_container);
		AppRunner.runUntil(() -> (found[0] = visibleText(activity, text)) != null
				&& !(refresh instanceof PullToRefresh && ((PullToRefresh) refresh).isRefreshing()), 20000);
		assertNotNull("Not on screen: " + text, found[0]);
		return found[0];
	}

	public static TextView visibleText(Activity activity, String text) {
		List<TextView> all = texts(activity.getWindow().getDecorView());
		for (TextView tv : all) {
			if (tv.getText().toString().trim().equals(text)) {
				return tv;
			}
		}
		for (TextView tv : all) {
			if (tv.getText().toString().contains(text)) {
				return tv;
			}
		}
		return null;
	}

	/** Every shown TextView with text under a view, in layout order. */
	public static List<TextView> texts(View view) {
		List<TextView> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<TextView> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The story titles a list (the front's, the search or saved tab's) shows, top to bottom. */
	public static List<String> titles(View list) {
		List<String> out = new ArrayList<>();
		for (TextView tv : texts(list)) {
			if (tv.getId() == R.id.title) {
				out.add(tv.getText().toString().trim());
			}
		}
		return out;
	}

	/** Taps the cell that shows this title (the cell carries the click) and returns the activity it starts. */
	public static Intent tapStory(SectionFront front, String title) throws Exception {
		View v = waitFor(front, title);
		while (!(v.getTag() instanceof Integer)) {
			v = (View) v.getParent();
		}
		v.performClick();
		return nextStarted(front);
	}

	/** Waits for the intent the activity starts next. */
	public static Intent nextStarted(Activity from) throws Exception {
		return AppRunner.nextStarted(from, 5000);
	}
}
