/*
 * Drives the IMA ad plug-in against a test JW core: a PlayerManager that creates players for known
 * media durations, an EventRegistry, a WebPlayerView that records scripts, and a
 * PlaybackController. Media time moves only through the main looper: advance idles it for a number
 * of seconds, and waitFor polls in real time so the scheduler's threads can act. Each test gives
 * playlist items with breaks cued at "pre", "post", seconds or a percent. It then checks which URL
 * is playing at each point, the scheduler's queue and the ad events sent to the web player. The
 * controller is stopped after every test.
 */
package com.longtailvideo.jwplayer.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.longtailvideo.jwplayer.core.JsBridge;
import com.longtailvideo.jwplayer.core.PlayerContext;
import com.longtailvideo.jwplayer.core.PlayerSettings;
import com.longtailvideo.jwplayer.core.WebPlayerView;
import com.longtailvideo.jwplayer.core.events.EventRegistry;
import com.longtailvideo.jwplayer.core.playback.PlaybackController;
import com.longtailvideo.jwplayer.media.PlayerManager;
import com.longtailvideo.jwplayer.media.VideoPlayer;
import com.longtailvideo.jwplayer.media.ads.Ad;
import com.longtailvideo.jwplayer.media.ads.AdBreak;
import com.longtailvideo.jwplayer.media.ads.AdSource;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.longtailvideo.jwplayer.player.PlayerView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IMA plug-in plays a pre-, a mid- (at 20 s) and a post-roll break, each at its cue, the test playing JW core. */
@RunWith(RobolectricTestRunner.class)
public class ImaControllerTest {
   private static final String CONTENT = "https://media.test/content.mp4";
   private static final String PRE = "https://ads.test/pre.mp4";
   private static final String MID = "https://ads.test/mid.mp4";
   private static final String POST = "https://ads.test/post.mp4";
   private static final String LATER = "https://ads.test/later.mp4";

   private final PlayerManager manager = new PlayerManager();
   private final EventRegistry registry = new EventRegistry();
   private final WebPlayerView webPlayer = new WebPlayerView(registry);
   private final PlaybackController playback = new PlaybackController(manager);
   /**
    * Built anew in setUp for each test and stopped in tearDown.
    */
   private ImaController controller;

   @Before
   public void setUp() {
      Context context = RuntimeEnvironment.getApplication();
      controller = new ImaController(context, new FrameLayout(context), new PlayerView(context), playback, webPlayer, registry,
            new PlayerContext(manager, new JsBridge(webPlayer), new PlayerSettings()));
      // Content lasts 60 s and each ad 5 s, so advance(5) always ends the ad that is playing.
      manager.mediaDurations.put(CONTENT, 60000L);
      for(String ad : new String[] {PRE, MID, POST, LATER}) {
         manager.mediaDurations.put(ad, 5000L);
      }
   }

   @Test
   public void playsEachBreakAtItsCue() throws Exception {
      // The breaks are listed out of cue order (post, 20, pre), so the plug-in must order them
      // itself.
      PlaylistItem item = new PlaylistItem(Arrays.asList(new AdBreak("post", new Ad(AdSource.IMA, POST)),
            new AdBreak("20", new Ad(AdSource.IMA, MID)), new AdBreak("pre", new Ad(AdSource.IMA, PRE))));
      controller.setAdvertising(null, Collections.singletonList(item));

      // pre-roll: before the content
      manager.createPlayer(CONTENT, true, 0, false);
      registry.playlistItem(0, item);
      // The pre-roll is started by hand. After its 5 s the content must be playing again.
      controller.scheduler.playAdBreak();
      waitFor(() -> playing(PRE));
      advance(5);
      assertTrue(playing(CONTENT));
      // Published after the pre-roll so that the mid-roll's cue can fire during content.
      controller.scheduler.publishSchedule();

      // mid-roll: not at 19 s, at 20 s
      advance(19);
      // Waits 1.5 s of real time at 19 s of media time, so an early ad request would have time to
      // take over. The content must still be playing.
      long until = System.currentTimeMillis() + 1500;
      waitFor(() -> System.currentTimeMillis() >= until);
      assertTrue(playing(CONTENT));
      advance(1);
      waitFor(() -> playing(MID));
      // The bridge records the content position where the ad cut in, and after the 5 s ad the
      // content resumes at exactly 20000 ms.
      assertEquals(20000L, controller.playerBridge.startPosition);
      advance(5);
      assertTrue(playing(CONTENT));
      assertEquals(20000L, manager.currentPlayer.getCurrentPosition());

      // post-roll: when the content has ended, and the content stays ended after it
      advance(40);
      controller.scheduler.contentComplete = true;
      controller.scheduler.playAdBreak();
      waitFor(() -> playing(POST));
      advance(5);
      // After the post-roll no player is left, the queue is empty and playback is told that the
      // ads are finished.
      assertNull(manager.currentPlayer);
      assertTrue(controller.scheduler.adQueue.isEmpty());
      assertTrue(playback.adsFinished);
      // One AD_COMPLETE script per break: pre-roll, mid-roll and post-roll.
      assertEquals(3, webPlayer.scripts.stream().filter(s -> s.contains("JWPLAYER_AD_COMPLETE")).count());
      assertFalse(controller.playerBridge.adActive);
   }

   @Test
   public void aMidRollThatFailsAsItPlaysLeavesTheNextBreak() throws Exception {
      PlaylistItem item = new PlaylistItem(Arrays.asList(new AdBreak("20", new Ad(AdSource.IMA, MID)),
            new AdBreak("30", new Ad(AdSource.IMA, LATER))));
      controller.setAdvertising(null, Collections.singletonList(item));
      manager.createPlayer(CONTENT, true, 0, true);
      registry.playlistItem(0, item);
      // With no pre-roll, the schedule is published at once.
      controller.scheduler.publishSchedule();
      reach(20);
      waitFor(() -> playing(MID));
      // the ad's media fails while it plays: the next break (at 30 s) is asked for, not dropped
      controller.playerBridge.onError(new IOException("cannot decode the ad"));
      waitFor(() -> webPlayer.scripts.stream().anyMatch(s -> s.contains("JWPLAYER_AD_ERROR")));
      // The next queued break is the one at 30 s (30000 ms), and a request for it is already under
      // way.
      assertEquals(30000F, controller.scheduler.adQueue.peek().offset, 0F);
      assertTrue(controller.scheduler.adRequested);
   }

   @Test
   public void aNewItemTakesNoPercentCueOfTheItemBefore() throws Exception {
      // A percent cue needs the item's duration before it can become an offset.
      PlaylistItem first = new PlaylistItem(Collections.singletonList(new AdBreak("50%", new Ad(AdSource.IMA, MID))));
      PlaylistItem second = new PlaylistItem(Collections.singletonList(new AdBreak("20", new Ad(AdSource.IMA, LATER))));
      controller.setAdvertising(null, Arrays.asList(first, second));
      manager.createPlayer(CONTENT, true, 0, false);
      registry.playlistItem(0, first);
      // the next item comes before the first one's duration is known; then the host merges its percent cues
      registry.playlistItem(1, second);
      // After the merge only the second item's 20 s break is queued. The first item's 50% cue was
      // not turned into 30 s of the new 60 s content.
      controller.scheduler.mergePercentCues();
      assertEquals(1, controller.scheduler.adQueue.size());
      assertEquals(20000F, controller.scheduler.adQueue.peek().offset, 0F);
   }

   /** Moves the media clock on by these seconds, giving the scheduler a moment before the last one to ask for its ad. */
   private static void reach(int seconds) throws InterruptedException {
      // Stops one second short and waits 1.5 s of real time so the scheduler can request the ad
      // before the cue is reached.
      advance(seconds - 1);
      long until = System.currentTimeMillis() + 1500;
      waitFor(() -> System.currentTimeMillis() >= until);
      advance(1);
   }

   @After
   public void tearDown() {
      // controller stays null if setUp threw before assigning it.
      if(controller != null) {
         controller.stop();
      }
   }

   private boolean playing(String url) {
      VideoPlayer player = manager.currentPlayer;
      // A matching URL is not enough: a player that is paused or ended does not count as playing.
      return player != null && player.url.equals(url) && player.playerControl.isPlaying();
   }

   /** Moves the media clock on, running what falls due on the main thread. */
   private static void advance(int seconds) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
   }

   /** Runs the main thread until the condition holds; the scheduler and init threads run meanwhile. */
   private static void waitFor(BooleanSupplier condition) throws InterruptedException {
      // Gives up after 5 s of real time. Each round idles the main looper, then sleeps 20 ms so
      // the background threads can run.
      long deadline = System.currentTimeMillis() + 5000;
      while(!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < deadline);
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(20);
      }
   }
}
