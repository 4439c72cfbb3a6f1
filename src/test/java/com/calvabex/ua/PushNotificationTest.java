/*
 * Drives the app's two push paths under Robolectric against a local content server and checks that
 * each push opens the right screen. Each test fires broadcasts the way the system would, then uses
 * AppRunner to wait for the activity or service that the broadcast started and to start it. One
 * path takes opened-notification broadcasts carrying either a story URL or a story feed URL. The
 * other takes a raw GCM receive broadcast, runs the message-handler service it starts and inspects
 * the posted notification. The server is started and all activities are closed before every test,
 * so each test begins with no screen open.
 */
package com.calvabex.ua;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewForPush;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.google.android.gms.iid.InstanceID;
import com.urbanairship.AirshipReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	/**
	 * Story page on the content server. assertOpensStory compares the StoryView's URL with it, and
	 * every GCM push in gcm carries it as its link.
	 */
	private static final String STORY = ContentServer.BASE + "pages/story.html?id=1002";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// ownPathRegistersAndNotifies calls start again to get the instance whose recorded posts
		// it reads. Here the call only makes sure the server is up before anything loads.
		ContentServer.start();
		// With no activity left open, the next push must go through SplashScreen, which
		// assertOpensStory checks.
		AppRunner.closeAll();
	}

	/** The next activity the app starts from outside an activity, started as the device would. */
	private Activity next() throws Exception {
		// The one-element array lets the lambda keep the intent it polls for. The poll allows 20 s
		// because the broadcast is handled asynchronously.
		Intent[] next = new Intent[1];
		assertTrue(AppRunner.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
		return AppRunner.start(next[0]);
	}

	/** From SplashScreen (the app wasn't running) to the pushed story in StoryView. */
	private static void assertOpensStory(Activity splash) throws Exception {
		assertTrue(splash instanceof SplashScreen);
		// follow waits up to 30 s for the splash to hand on to its next activity. The story URL is
		// then polled for up to 10 s, since the view may set it after it is created.
		Activity story = AppRunner.follow(splash, 30000);
		assertTrue(story instanceof StoryView);
		assertTrue(AppRunner.runUntil(() -> STORY.equals(((StoryView) story).getStoryUrl()), 10000));
	}

	private static boolean shows(Activity activity, String text) throws Exception {
		StringBuilder shown = new StringBuilder();
		// Each poll empties the buffer before walking the view tree again, so text from an earlier
		// pass cannot match. The result comes from the buffer after the last pass, so a timeout
		// returns false and does not throw.
		AppRunner.runUntil(() -> collect(activity.getWindow().getDecorView(), shown.delete(0, shown.length())).indexOf(text) >= 0, 10000);
		return shown.indexOf(text) >= 0;
	}

	private static StringBuilder collect(View view, StringBuilder texts) {
		// A WebView adds the HTML last passed to loadDataWithBaseURL. A WebView that never got
		// such data falls to the ViewGroup case, and its children are walked.
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			texts.append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		} else if (view instanceof TextView) {
			// The newline between TextViews stops the end of one view and the start of the next
			// from forming a false match.
			texts.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
		}
		return texts;
	}

	/**
	 * Builds an Airship notification-opened broadcast limited to the app's own package. Its push
	 * bundle holds one key, and that key decides which path the app takes.
	 */
	private void open(String key, String url) {
		Bundle push = new Bundle();
		push.putString(key, url);
		app.sendBroadcast(new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
				.putExtra(AirshipReceiver.EXTRA_PUSH, push));
	}

	@Test
	public void pushServiceOpensPushedStories() throws Exception {
		// startUp must come before any broadcast, and ready confirms the push client finished its
		// setup.
		PushNotification.startUp(app);
		assertTrue(PushNotification.ready());

		// A push with a story URL under this key opens the story through the splash screen.
		open("whizurl", STORY);
		assertOpensStory(next());

		// A story-feed push opens StoryViewForPush directly, without the splash. The headline is
		// found in its TextViews or in its WebView data.
		open("whizStoryXmlUrl", ContentServer.BASE + "feeds/push.xml");
		Activity pushed = next();
		assertTrue(pushed instanceof StoryViewForPush);
		assertTrue(shows(pushed, "Harbour bridge reopens after repairs"));
		// Turned, the screen still shows the story.
		pushed.onConfigurationChanged(pushed.getResources().getConfiguration());
		assertTrue(shows(pushed, "Harbour bridge reopens after repairs"));
	}

	/**
	 * Sends a GCM receive broadcast with the given message and the story link. It then runs the
	 * handler service that the broadcast started, through create and one startCommand, and waits
	 * until the service stops itself. It returns how many notifications are posted in total, so
	 * the count adds up across the calls in one test.
	 */
	private int gcm(String message) throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("whizurl", STORY));
		Intent[] service = new Intent[1];
		assertTrue(AppRunner.runUntil(() -> (service[0] = shadowOf(app).getNextStartedService()) != null, 5000));
		// The handler is expected to call stopSelf when it has finished. The next line waits for
		// that.
		WhizPushMessageHandler handler = Robolectric.buildService(WhizPushMessageHandler.class, service[0]).create().startCommand(0, 1).get();
		assertTrue(AppRunner.runUntil(() -> shadowOf(handler).isStoppedBySelf(), 5000));
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void ownPathRegistersAndNotifies() throws Exception {
		WhizInterface.startUp(app);
		// The token is fetched with the same sender id that the registration post must carry.
		String token = InstanceID.getInstance(app).getToken("123456789012", "GCM");
		ContentServer server = ContentServer.start();
		// The server records the registration as the path, then the token, 1 and the sender id
		// joined by semicolons.
		assertTrue(AppRunner.runUntil(() -> server.posts.contains("/push/register " + token + ";1;123456789012"), 20000));
		// Once registered, a forced registration runs again. It is turned away while the first
		// registration's thread is still finishing, so it is asked for until it runs.
		assertTrue(AppRunner.runUntil(() -> token.equals(new ConfigPrefs.AppPrefs(app).getWhizGcmKey()), 5000));
		// Counts the registrations so far. The loop below keeps forcing sendConnection until one
		// more register post appears.
		long registrations = server.posts.stream().filter(p -> p.startsWith("/push/register ")).count();
		assertTrue(AppRunner.runUntil(() -> {
			WhizInterface.sendConnection();
			return server.posts.stream().filter(p -> p.startsWith("/push/register ")).count() > registrations;
		}, 20000));

		WhizInterface.setPushEnabled(true);
		// With push enabled, the first message posts one notification.
		assertEquals(1, gcm("Budget talks go on"));
		WhizInterface.setPushEnabled(false);
		// With push disabled the count stays at 1, so this message adds no notification.
		assertEquals(1, gcm("Budget talks end"));
		// A push without a message notifies nothing and lets the device sleep again.
		assertEquals(1, gcm(null));
		// The wake lock taken for the pushes has been released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// Inflates the notification's custom view to read its message. It still shows the first
		// message, so no later push replaced it.
		View shown = posted.contentView.apply(app, null);
		assertEquals("Budget talks go on", ((TextView) shown.findViewById(R.id.whizNotificationMessage)).getText().toString());

		// Firing the notification's content intent opens the story through the splash screen, the
		// same way the opened Airship push did.
		posted.contentIntent.send();
		assertOpensStory(next());
	}
}
