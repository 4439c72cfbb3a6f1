/*
 * Robolectric tests of VideoViewer: the local playback controls, captions, sharing, casting with a
 * hand-back to local play, no cast button without Play Services, the live stream, and a story's
 * video. Each test starts the content server and serves CLIP with a 60 s length. The After method
 * ends any cast session, so cast state from one test does not reach the next. front launches the
 * app and can load a section, tap scrolls the front's list until the titled item is clicked and
 * returns the intent it started, and play advances simulated time on the main looper.
 * VideoPreRollAdTest reuses these helpers.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvabex.AppRunner;
import com.calvabex.DeviceVideoView;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {
	static final String CLIP = "https://localhost:8443/videos/clip.mp4";
	/**
	 * Section ids passed to front; front treats 0 as load no section.
	 */
	static final long NEWS = 1, VIDEO = 7;

	@Before
	public void serve() throws Exception {
		ContentServer.start();
		DeviceVideoView.serve(CLIP, 60000);
	}

	@After
	public void endCast() {
		// Ends the shared cast session, stopping casting, so a session one test started does not
		// stay active for the next.
		CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
	}

	/** Starts the app; with a section id, picks that section as the menu does. Returns the front. */
	static Activity front(long sectionId) throws Exception {
		Activity front = AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		if (sectionId != 0) {
			// Loads the section as a menu pick does, in place of the one the launch opened.
			SectionHandler.loadSection(SectionHandler.getSection(sectionId), true);
		}
		return front;
	}

	/** Taps the front's item with the title; returns the intent it starts. */
	static Intent tap(Activity front, String title) throws Exception {
		ListView list = front.findViewById(android.R.id.list);
		// Held in an array so the polling lambda can advance it.
		int[] row = {0};
		// Each poll makes one attempt. If the title is not on screen, it selects the next position
		// to scroll, wrapping with modulo, so a count of 5 gives 0 to 4 and then 0 again. If the
		// title is found, it climbs to the Integer-tagged row and clicks it. Polling ends once the
		// front has started an activity.
		assertTrue(title, AppRunner.runUntil(() -> {
			View cell = find(list, title);
			if (cell == null && list.getCount() > 0) {
				list.setSelection(row[0]++ % list.getCount()); // scrolls down to it
			}
			while (cell != null && !(cell.getTag() instanceof Integer)) {
				cell = (View) cell.getParent();
			}
			if (cell != null) {
				cell.performClick();
			}
			// peek leaves the intent queued, so the get below still returns it.
			return shadowOf(front).peekNextStartedActivity() != null;
		}, 20000));
		return shadowOf(front).getNextStartedActivity();
	}

	static View find(View view, String text) {
		// contentEquals compares against any CharSequence, so styled text matches as well.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void play(long ms) {
		// Advances simulated time by ms; play(0) runs the tasks already due, such as a posted
		// seek.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static VideoViewer open(String title) throws Exception {
		return AppRunner.start(tap(front(VIDEO), title));
	}

	/** Whether a thread other than the given ones runs the viewer's code (its seek-bar updater). */
	private static boolean seekBarUpdaterRuns(Set<Thread> others) {
		// A thread counts if it was absent from the given set and any of its frames belongs to a
		// nested or anonymous class of VideoViewer, whose names start with the outer name and a
		// dollar sign.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> !others.contains(thread.getKey())
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(VideoViewer.class.getName() + "$")));
	}

	@Test
	public void playsTheChosenSectionVideoWithItsControlsAndMovesOnAtItsEnd() throws Exception {
		// Taken before the viewer opens, so only threads started afterwards can count as the
		// updater.
		Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		VideoViewer viewer = open("Harbour lights at night");
		VideoView video = viewer.findViewById(R.id.video);
		assertTrue(AppRunner.runUntil(video::isPlaying, 5000));
		assertEquals("Harbour lights at night", text(viewer, R.id.title));
		// A 60000 ms clip shows as 01:00.
		assertEquals("01:00", text(viewer, R.id.duration));

		play(6000);
		viewer.findViewById(R.id.playPause).performClick();
		assertFalse(video.isPlaying());
		// While paused, rewind moves back 5000 ms and forward then moves ahead 3000 ms, ending
		// 2000 ms before the start point; from 6000 that gives 1000, then 4000.
		int at = video.getCurrentPosition();
		viewer.findViewById(R.id.rewind).performClick();
		play(0);
		assertEquals(at - 5000, video.getCurrentPosition());
		viewer.findViewById(R.id.forward).performClick();
		play(0);
		assertEquals(at - 2000, video.getCurrentPosition());
		SeekBar seekBar = viewer.findViewById(R.id.seekBar);
		// A D-pad right press bumps the progress. Progress is in seconds, so the video seeks to
		// progress times 1000 ms.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		play(0);
		assertEquals(seekBar.getProgress() * 1000, video.getCurrentPosition());
		viewer.findViewById(R.id.playPause).performClick();
		assertTrue(video.isPlaying());

		AudioManager audio = (AudioManager) viewer.getSystemService(Context.AUDIO_SERVICE);
		viewer.findViewById(R.id.volumeMin).performClick();
		// The minimum-volume button sets the music stream to 0.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		viewer.findViewById(R.id.scaleVideo).performClick();
		assertEquals(640, video.getLayoutParams().width);

		// Next and prev switch titles within the section's videos.
		viewer.findViewById(R.id.next).performClick();
		assertEquals("Ferry trials in the bay", text(viewer, R.id.title));
		viewer.findViewById(R.id.prev).performClick();
		assertEquals("Harbour lights at night", text(viewer, R.id.title));
		assertTrue(AppRunner.runUntil(((VideoView) viewer.findViewById(R.id.video))::isPlaying, 5000));
		// When the first clip runs 60 s to its end, the viewer moves on to the next title instead
		// of closing.
		play(60000);
		assertEquals("Ferry trials in the bay", text(viewer, R.id.title));
		assertTrue(AppRunner.runUntil(((VideoView) viewer.findViewById(R.id.video))::isPlaying, 5000));

		viewer.findViewById(R.id.done).performClick();
		assertTrue(viewer.isFinishing());
		// After done, the updater thread must end within 3 s.
		assertTrue("the seek-bar updater stops", AppRunner.runUntil(() -> !seekBarUpdaterRuns(earlier), 3000));
	}

	@Test
	public void showsTheVideosCaptionsInTime() throws Exception {
		VideoViewer viewer = open("Harbour lights at night");
		// Waits up to 10 s for the first caption; 2.5 s later a two-line caption replaces it.
		assertTrue(AppRunner.runUntil(() -> text(viewer, R.id.caption1).equals("The bridge opens at seven."), 10000));
		play(2500);
		assertEquals("The first cars cross", text(viewer, R.id.caption1));
		assertEquals("just after.", text(viewer, R.id.caption2));
	}

	@Test
	public void sharesTheVideosTitleAndLinkWithTheChosenApp() throws Exception {
		ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivity");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gmail);
		// One activity is registered with an ACTION_SEND text/plain filter, so the share list has
		// an entry at position 0.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gmail, send);

		VideoViewer viewer = open("Harbour lights at night");
		viewer.findViewById(R.id.share).performClick();
		ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.custom_share_list);
		apps.performItemClick(null, 0, 0);
		Intent[] sent = new Intent[1];
		assertTrue(AppRunner.runUntil(() -> (sent[0] = shadowOf(viewer).getNextStartedActivity()) != null, 5000));
		assertEquals("com.google.android.gm", sent[0].getPackage());
		assertEquals("Title:\nHarbour lights at night\n\nLink:\nhttps://localhost:8443/pages/story.html?id=601\n\n(Sent from The Example Courier)",
				sent[0].getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void castsTheVideoAndGoesOnLocallyWhereTheCastControlsLeaveIt() throws Exception {
		// A session started before the viewer opens makes the viewer cast the clip at once.
		RemoteMediaClient receiver = CastContext.getSharedInstance(RuntimeEnvironment.getApplication())
				.getSessionManager().startSession().getRemoteMediaClient();

		VideoViewer viewer = open("Harbour lights at night");
		assertNotNull("cast button", viewer.findViewById(R.id.media_route_button).getBackground());
		assertEquals(CLIP, receiver.getMediaInfo().getContentId());
		assertTrue(receiver.isPlaying());
		// The viewer opens the expanded cast controls on top of itself.
		Activity controls = AppRunner.follow(viewer, 5000);
		assertTrue(controls instanceof ExpandedControlsActivity);
		VideoView video = viewer.findViewById(R.id.video);
		play(3000);
		// While the clip is cast, local playback stays paused.
		assertFalse("local playback pauses", video.isPlaying());

		// Puts the receiver at 7000 ms; going back from the controls must resume local play there
		// (7000 / 1000 = 7 s) and stop the receiver.
		receiver.receiverStatus(7000, 60000, 0);
		controls.onBackPressed();
		AppRunner.returnResult(controls, viewer);
		play(0);
		assertTrue(video.isPlaying());
		assertEquals(7, video.getCurrentPosition() / 1000);
		assertFalse("the receiver stops", receiver.isPlaying());
	}

	@Test
	public void withoutPlayServicesTheViewerOffersNoCasting() throws Exception {
		// A static switch, restored in finally so later tests still see Play Services.
		GoogleApiAvailability.playServicesInstalled = false;
		try {
			VideoViewer viewer = open("Harbour lights at night");
			assertEquals(View.GONE, viewer.findViewById(R.id.media_route_button).getVisibility());
		} finally {
			GoogleApiAvailability.playServicesInstalled = true;
		}
	}

	@Test
	public void playsTheLiveStreamFromTheLiveBarWithoutSeeking() throws Exception {
		AlertBar.destroy(); // an earlier test's front never finished, so its bars are still about
		Activity front = front(0);
		ViewGroup bar = front.findViewById(R.id.liveTVLayout);
		// Polls up to 20 s for the live bar to show a title, then clicks it.
		assertTrue(AppRunner.runUntil(() -> bar.findViewById(R.id.newsTitle) != null, 20000));
		bar.findViewById(R.id.newsTitle).performClick();
		VideoViewer viewer = AppRunner.follow(front, 5000);
		VideoView video = viewer.findViewById(R.id.video);
		assertTrue(AppRunner.runUntil(video::isPlaying, 5000));
		assertEquals("Courier Live: the morning show", text(viewer, R.id.title));
		// The live stream hides the seek bar, rewind and forward.
		for (int id : new int[] {R.id.seekBar, R.id.rewind, R.id.forward}) {
			assertEquals(View.GONE, viewer.findViewById(id).getVisibility());
		}
	}

	@Test
	public void playsAStorysVideoAndClosesAtItsEnd() throws Exception {
		Activity story = AppRunner.start(tap(front(0), "Talks resume on the river treaty"));
		View[] media = new View[1];
		// Polls up to 20 s for media with a visible play icon; clicking it goes through a media
		// viewer before VideoViewer opens.
		assertTrue(AppRunner.runUntil(() -> (media[0] = videoMedia(story.getWindow().getDecorView())) != null, 20000));
		media[0].performClick();
		Activity mediaViewer = AppRunner.follow(story, 5000);
		VideoViewer viewer = AppRunner.follow(mediaViewer, 5000);
		VideoView video = viewer.findViewById(R.id.video);
		assertTrue(AppRunner.runUntil(video::isPlaying, 5000));
		assertEquals("Arrivals.", text(viewer, R.id.title));
		// Past the clip's end a story's video closes the viewer rather than moving on.
		play(60000);
		assertTrue(viewer.isFinishing());
	}

	/** The story's media that shows a play icon. */
	private static View videoMedia(View view) {
		// Depth-first; the first visible playIcon found returns its sibling featureImage, the view
		// that takes the click.
		if (view.getId() == R.id.playIcon && view.getVisibility() == View.VISIBLE) {
			return ((View) view.getParent()).findViewById(R.id.featureImage);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = videoMedia(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
