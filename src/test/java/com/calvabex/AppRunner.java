package com.calvabex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device's part for tests and the Launcher: starts activities from intents and lets the app run. */
public final class AppRunner {
	private AppRunner() {}

	private static final List<ActivityController<?>> opened = new ArrayList<>();

	/** The launcher intent, as the device's home screen builds it from the manifest. */
	public static Intent launchIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Starts the activity an intent names and brings it to the resumed state. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		if (!opened.isEmpty() && opened.get(0).get().getApplication() != RuntimeEnvironment.getApplication()) {
			closeAll(); // left by an earlier test: its process has gone
		}
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		opened.add(controller);
		return controller.setup().get();
	}

	/** Closes every activity started here (in this test or earlier ones), as when the user leaves the app. */
	public static void closeAll() {
		for (ActivityController<?> controller : opened) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed
			}
		}
		opened.clear();
	}

	/** Runs the main looper (and lets background threads work) until the condition holds; false on time-out. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Waits for the activity to start another one, and starts that one as the device would. */
	public static <T extends Activity> T follow(Activity from, long timeoutMs) throws Exception {
		Intent next = nextStarted(from, timeoutMs);
		return next == null ? null : start(next);
	}

	/** Waits for the intent the activity starts next; null on time-out. */
	public static Intent nextStarted(Activity from, long timeoutMs) throws InterruptedException {
		Intent[] next = new Intent[1];
		runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}

	/** Hands a finished activity's result back to the activity that started it for one, as the device would. */
	public static void returnResult(Activity finished, Activity caller) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}
}
