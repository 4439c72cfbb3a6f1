package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.mflib_common.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of the photo and media screens do as a user would: open the front, tap rows, read what shows. */
public final class Screens {
	private Screens() {}

	/** Opens the story with this title from the front. */
	public static StoryView openStory(String title) throws Exception {
		SectionFront front = FrontScreen.start();
		tapRow(front, title);
		return AppRunner.start(started(front, StoryView.class, 10000));
	}

	/** Turns the story pager to the item with this title, as swiping would. */
	public static void turnTo(StoryView sv, String title) {
		int i = 0;
		while (!title.equals(StoryView.getContentList().get(i).getTitle())) {
			i++;
		}
		((ViewPager) sv.findViewById(R.id.pager)).setCurrentItem(i, false);
		settle(sv);
	}

	/** Lets the device run a second: it draws its frames, so page scrolls end, and delayed posts run. */
	public static void settle(Activity a) {
		View root = a.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			root.draw(new Canvas(frame));
		}
	}

	/** Taps the front's row that shows the title, scrolling the list to it (half a screen at a time: a row may hold several cells). */
	public static void tapRow(SectionFront front, String title) throws Exception {
		ListView list = front.findViewById(android.R.id.list);
		for (int i = 0; i < 4 * list.getCount(); i++) {
			View v = find(list, t -> t instanceof TextView && title.contentEquals(((TextView) t).getText()) && onScreen(t));
			if (v != null) {
				while (!(v.getTag() instanceof Integer)) {
					v = (View) v.getParent();
				}
				v.performClick();
				return;
			}
			list.scrollListBy(list.getHeight() / 2);
			settle(front);
		}
		throw new AssertionError("No row " + title);
	}

	public static boolean onScreen(View v) {
		return v.isShown() && v.getGlobalVisibleRect(new Rect());
	}

	/** The view with this id that is on screen now (pagers keep their neighbours' pages off screen). */
	public static <T extends View> T shown(Activity a, int id) {
		// A story's pages only: its quick list holds titles too.
		View root = a instanceof StoryView ? a.findViewById(R.id.pager) : a.getWindow().getDecorView();
		return (T) find(root, v -> v.getId() == id && onScreen(v));
	}

	/** Lets the main looper's clock run until the condition holds, as the device's would; false on time-out. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public static View find(View root, Predicate<View> p) {
		if (p.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View hit = find(((ViewGroup) root).getChildAt(i), p);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	public static String text(Activity a, int id) {
		return String.valueOf(((TextView) shown(a, id)).getText());
	}

	/** The colour the image on screen with this id shows, once it has loaded. */
	public static int imageColor(Activity a, int id) throws Exception {
		waitFor(() -> shown(a, id) != null && ((ImageView) shown(a, id)).getDrawable() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) ((ImageView) shown(a, id)).getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
	}

	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** The next intent the activity starts for the class (or, with null, for any package), skipping others. */
	public static Intent started(Activity from, Class<?> cls, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
				if (cls == null ? i.getPackage() != null : i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
					return i;
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
