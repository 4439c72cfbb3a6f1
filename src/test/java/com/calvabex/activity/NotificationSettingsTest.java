/*
 * Checks the push opt-in prompt and the notification settings screen against the push manager. The
 * helpers build each adapter row with getView and flatten its text, so rows, position, check and
 * tap work on the adapter rather than on laid-out children, and rows marks check boxes as [x] or [
 * ]. The first test checks that the prompt is asked only once across two starts and that accepting
 * it enables push. The second flips the switches, edits tags, reaches the Sports sub list through
 * an activity result, and then checks Remove All, Undo and Use Default.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.mflib_common.R;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
	private PushManager push;

	@Before
	public void startServer() throws Exception {
		ContentServer.start();
		// Fetched after the server starts, so each test reads the same push manager the app
		// changes.
		push = UAirship.shared().getPushManager();
	}

	private static Activity startFront() throws Exception {
		// Follows the launch chain for up to 30 s until it settles on the front.
		Activity front = AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		assertTrue(front instanceof SectionFront);
		return front;
	}

	@Test
	public void firstStartAsksOnceAndAppliesTheAnswer() throws Exception {
		push.setPushEnabled(false);
		startFront();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The Example Courier would like to send you news alerts. Allow?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppRunner.runUntil(push::isPushEnabled, 5000));

		startFront();
		// The second start shows no new dialog, since the latest dialog is still the first one.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(push.isPushEnabled());
	}

	private static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		// The condition never holds, so this only runs the app's pending work for 300 ms; the
		// false result is ignored.
		AppRunner.runUntil(() -> false, 300);
	}

	/** The notification settings, opened from the settings tab. */
	private static ListView openSettings(Activity front) throws Exception {
		click(front, R.id.pushNotification);
		return front.findViewById(R.id.notificationMenu);
	}

	/** Each row's text; a check box row starts with [x] or [ ]. */
	private static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing no convertView builds a fresh row each time, so it reflects the adapter's
			// current state rather than a recycled view.
			View row = list.getAdapter().getView(i, null, list);
			CheckBox check = row.findViewById(R.id.notificationMenuItemCheck);
			// Rows without a check box get no prefix, and every row ends in "|"; a plain row A and
			// a checked row B read "A|[x] B|".
			rows.append(check == null ? "" : check.isChecked() ? "[x] " : "[ ] ").append(text(row).trim()).append('|');
		}
		return rows.toString();
	}

	private static String text(View view) {
		// CheckBoxes are TextViews too, so they are skipped here; their state shows through the
		// prefix built in rows.
		if (view instanceof TextView && !(view instanceof CheckBox))
			return ((TextView) view).getText() + " ";
		String text = "";
		// Walks children depth first and joins each text followed by a space; a view that is
		// neither a TextView nor a group adds nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			text += text(((ViewGroup) view).getChildAt(i));
		return text;
	}

	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Prefix match, so "Sports" finds "Sports 2"; the first match wins.
			if (text(list.getAdapter().getView(i, null, list)).trim().startsWith(text))
				return i;
		}
		throw new AssertionError("no row " + text);
	}

	private static void check(ListView list, String text) {
		// Clicks the check box of a freshly built row, not one on screen; the checks that follow
		// read the new state back through rows.
		list.getAdapter().getView(position(list, text), null, list).findViewById(R.id.notificationMenuItemCheck).performClick();
	}

	private static void tap(ListView list, String text) {
		// The item is clicked at the found position with a null view and id 0.
		list.performItemClick(null, position(list, text), 0);
	}

	@Test
	public void settingsSwitchPushAndEditTags() throws Exception {
		Activity front = SettingsFragmentTest.openMenu();
		click(front, R.id.setting);
		ListView list = openSettings(front);
		assertEquals("Notification settings|Receive Notifications|Notification Sound|Notification Vibration|"
				+ "Select Notifications You Want to Receive|[x] Breaking News|[x] Weather Alerts|Additional Notifications|Sports 2|"
				+ "Edit Notifications|Undo Changes|Use Default Notifications|Remove All Notifications|",
				rows(list).replaceAll("\\[.\\] (?=Receive|Notification )", ""));
		String[] switches = {"Receive Notifications", "Notification Sound", "Notification Vibration"};
		BooleanSupplier[] states = {push::isPushEnabled, push::isSoundEnabled, push::isVibrateEnabled};
		// Each switch's box mirrors its push manager flag: one tap flips both the flag and the
		// row's mark.
		for (int i = 0; i < 3; i++) {
			boolean was = states[i].getAsBoolean();
			assertTrue(rows(list).contains((was ? "[x] " : "[ ] ") + switches[i]));
			check(list, switches[i]);
			assertNotEquals(was, states[i].getAsBoolean());
			assertTrue(rows(list).contains((was ? "[ ] " : "[x] ") + switches[i]));
		}

		check(list, "Breaking News");
		tap(list, "Sports");
		ShadowActivity.IntentForResult forResult = shadowOf(front).getNextStartedActivityForResult();
		// The Sports row starts a sub list for a result; the test starts it itself and passes its
		// result code and intent back to the front by hand.
		Activity sub = AppRunner.start(forResult.intent);
		ListView subList = sub.findViewById(R.id.notificationMenu);
		assertEquals("[x] Football|[x] Baseball|", rows(subList));
		check(subList, "Football");
		sub.onBackPressed();
		shadowOf(front).receiveResult(forResult.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		// Unchecking Football in the sub list drops the Sports count from 2 to 1.
		assertTrue(rows(list).contains("[ ] Breaking News|[x] Weather Alerts|Additional Notifications|Sports 1|"));
		front.onBackPressed();
		AppRunner.runUntil(() -> false, 300);
		// Leaving the settings leaves the tags as weather and baseball only, with breaking news
		// and football gone.
		assertEquals(new HashSet<>(Arrays.asList("weather", "baseball")), push.getTags());

		list = openSettings(front);
		assertTrue(rows(list).contains("[ ] Breaking News|[x] Weather Alerts|Additional Notifications|Sports 1|"));
		tap(list, "Remove All");
		// Remove All clears every box and the Sports count.
		assertTrue(rows(list).contains("[ ] Breaking News|[ ] Weather Alerts|Additional Notifications|Sports 0|"));
		tap(list, "Undo");
		// Undo brings back the state from before Remove All.
		assertTrue(rows(list).contains("[ ] Breaking News|[x] Weather Alerts|Additional Notifications|Sports 1|"));
		tap(list, "Use Default");
		// Use Default restores the defaults, with every topic checked and Sports back to 2.
		assertTrue(rows(list).contains("[x] Breaking News|[x] Weather Alerts|Additional Notifications|Sports 2|"));
	}
}
