/*
 * Decides when IMA ad breaks are requested and played for each playlist item. onPlaylistItem
 * builds a queue of cues ordered by offset from the item's schedule or the global one, and keeps
 * percentage cues aside until mergePercentCues resolves them against the duration. publishSchedule
 * sends the cue times to the bridge and starts a SchedulerThread that checks content progress
 * every 500 ms. That thread calls playNextAd for the head cue within ten seconds of its offset and
 * playAdBreak once the offset is reached. ImaController's event handling and the complete, skip
 * and error listeners move the queue forward. For VMAP, a single request for the VMAP tag takes
 * the place of the cue queue.
 */
package com.longtailvideo.jwplayer.ima;

import android.util.Log;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.longtailvideo.jwplayer.core.events.EventRegistry;
import com.longtailvideo.jwplayer.core.playback.PlaybackController;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.ads.AdBreak;
import com.longtailvideo.jwplayer.media.ads.AdSource;
import com.longtailvideo.jwplayer.media.ads.Advertising;
import com.longtailvideo.jwplayer.media.ads.AdvertisingBase;
import com.longtailvideo.jwplayer.media.ads.AdvertisingException;
import com.longtailvideo.jwplayer.media.ads.VMAPAdvertising;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

// Cue offsets are in milliseconds; -1 marks a pre-roll and -2 a post-roll.
public final class ImaScheduler implements AdvertisingEvents.OnAdCompleteListener, AdvertisingEvents.OnAdErrorListener,
      AdvertisingEvents.OnAdSkippedListener, VideoPlayerEvents.OnPlaylistItemListener {
   /**
    * Set by ImaController.setAdvertising and cleared in reset.
    */
   AdvertisingBase advertising;
   List<PlaylistItem> playlistItems;
   /**
    * Created by publishSchedule. It is interrupted and set to null when an item with ads arrives
    * and in reset.
    */
   public SchedulerThread schedulerThread;
   /**
    * Cue removed by the last playAdBreak that started playback. It is compared with the queue head
    * to detect breaks at the same offset and back-to-back post-rolls.
    */
   AdCue lastCue;
   int playlistIndex = -1;
   /**
    * The scheduler thread reads this queue while event callbacks poll it. onPlaylistItem and
    * mergePercentCues replace the whole queue rather than edit it, so it is volatile.
    */
   public volatile ConcurrentLinkedQueue<AdCue> adQueue = new ConcurrentLinkedQueue<>();
   public boolean isVmap = false;
   /**
    * True from a request in playNextAd until a complete, skip or error callback. It keeps the
    * scheduler thread from sending a new request on every 500 ms tick.
    */
   public boolean adRequested = false;
   public boolean adsEnabled = false;
   /**
    * Set by playAdBreak. It is cleared on complete, skip, error or ALL_ADS_COMPLETED. While it is
    * set, the scheduler thread skips its checks.
    */
   volatile boolean adBreakPlaying = false;
   public boolean cuePointsPublished = false;
   /**
    * Cues whose offset contains "%". They wait here until mergePercentCues can resolve them
    * against the duration.
    */
   public ArrayList<AdCue> percentCues = new ArrayList<>();
   /**
    * Stops playAdBreak after a failed ad. It is cleared at the start of the next request in
    * playNextAd.
    */
   private boolean adErrorOccurred = false;
   /**
    * Read by ImaController on ALL_ADS_COMPLETED to decide whether ads are finished; reset clears
    * it.
    */
   public boolean contentComplete = false;
   public ImaController controller;
   PlayerBridge playerBridge;
   PlaybackController playbackController;
   ContentProgressProvider contentProgressProvider;

   // True once playback is within ten seconds of the cue, or of the end for a post-roll.
   private static boolean isWithinPreloadWindow(float positionMs, float durationMs, float cueOffset) {
      boolean result = true;
      if(cueOffset != -2.0F) {
         if(!(positionMs + 10000.0F >= cueOffset)) {
            result = false;
         }
      } else if(!(positionMs + 10000.0F >= durationMs)) {
         result = false;
      }

      return result;
   }

   /**
    * Registers for playlist-item events and for ad complete, error and skipped events.
    */
   public ImaScheduler(ImaController controller, PlayerBridge playerBridge, PlaybackController playbackController, EventRegistry eventRegistry) {
      this.controller = controller;
      this.playerBridge = playerBridge;
      this.playbackController = playbackController;
      this.contentProgressProvider = this.playerBridge.contentProgressProvider;
      eventRegistry.addListener((VideoPlayerEvents.OnPlaylistItemListener)this);
      eventRegistry.addListener((AdvertisingEvents.OnAdCompleteListener)this);
      eventRegistry.addListener((AdvertisingEvents.OnAdErrorListener)this);
      eventRegistry.addListener((AdvertisingEvents.OnAdSkippedListener)this);
   }

   /**
    * Synchronized with playAdBreak because both the scheduler thread and event callbacks call
    * them. It returns at once while a request is outstanding. For a schedule, it requests the
    * first tag of the head cue's break. The cast happens before the division, so an offset of
    * 95500 gives "95". The cue stays queued, and playAdBreak removes it.
    */
   final synchronized void playNextAd() {
      if(!this.adRequested) {
         this.adErrorOccurred = false;
         this.controller.clearAdState();
         if(!this.isVmap) {
            AdCue cue = this.adQueue.peek();
            if(cue != null) {
               String position;
               String offset;
               if(cue.offset == -1.0F) {
                  position = "pre";
                  offset = "pre";
               } else if(cue.offset == -2.0F) {
                  position = "post";
                  offset = "post";
               } else {
                  position = "mid";
                  offset = Integer.toString((int)cue.offset / 1000);
               }

               this.controller.requestAds(cue.adBreak.getAd().getTag().get(0), position, offset);
               this.adRequested = true;
            }
         } else {
            // With isVmap set, plain Advertising is rejected by throwing an exception.
            if(this.advertising instanceof Advertising) {
               throw new AdvertisingException("You are not supposed to mix VAST & VMAP advertisements!");
            }

            if(this.advertising != null && this.advertising instanceof VMAPAdvertising) {
               this.controller.requestAds(((VMAPAdvertising)this.advertising).getTag(), "", "");
               this.adRequested = true;
            }
         }
      }
   }

   /**
    * Converts queued offsets to seconds for the bridge. A pre-roll becomes 0, a post-roll becomes
    * the content duration divided by 1000, and 30000 becomes 30.0.
    */
   public final void publishSchedule() {
      List<Float> cuePoints = new ArrayList<>();
      for(AdCue cue : this.adQueue) {
         if(cue.offset == -1.0F) {
            cuePoints.add(Float.valueOf(0.0F));
            continue;
         }

         if(cue.offset == -2.0F) {
            cuePoints.add(Float.valueOf(this.playbackController.getDuration() / 1000.0F));
            continue;
         }

         cuePoints.add(Float.valueOf(cue.offset / 1000.0F));
      }

      this.playerBridge.setCues(cuePoints);
      this.cuePointsPublished = true;
      // timing of the mid- and post-roll cues starts with the published schedule
      if(this.schedulerThread == null) {
         this.schedulerThread = new SchedulerThread();
         this.schedulerThread.start();
      }
   }

   /**
    * Resolves each percentage cue with the current duration, sorts both lists, and replaces the
    * queue with their merge. percentCues is then emptied so the cues are not merged twice.
    */
   public final void mergePercentCues() {
      for(AdCue cue : this.percentCues) {
         cue.resolveOffset(this.playbackController.getDuration());
      }

      ArrayList<AdCue> sorted = sortByOffset(new ArrayList<>(this.adQueue));
      this.percentCues = sortByOffset(this.percentCues);
      this.adQueue = mergeSchedules(sorted, this.percentCues);
      this.percentCues.clear();
   }

   /**
    * Insertion sort by offset. Each cue goes before the first placed cue whose offset is not
    * smaller, so equal offsets end up in reverse order of arrival. The first cue, and any
    * post-roll, are appended without comparison. Example: offsets -1, 30000, 10000 give -1, 10000,
    * 30000.
    */
   private static ArrayList<AdCue> sortByOffset(List<AdCue> cues) {
      ArrayList<AdCue> sorted = new ArrayList<>();
      for(AdCue cue : cues) {
         if(!sorted.isEmpty() && cue.offset != -2.0F) {
            boolean inserted = false;
            for(int index = 0; index < sorted.size(); index++) {
               if(cue.offset <= sorted.get(index).offset) {
                  sorted.add(index, cue);
                  inserted = true;
                  break;
               }
            }

            if(!inserted) {
               sorted.add(cue);
            }
            continue;
         }

         sorted.add(cue);
      }

      return sorted;
   }

   /**
    * Merges two sorted lists with pre-rolls first, then non-negative offsets in ascending order,
    * then post-rolls, taking from the first list on ties. Example: first [-1, 20000, -2] and
    * second [15000] give -1, 15000, 20000, -2.
    */
   private static ConcurrentLinkedQueue<AdCue> mergeSchedules(List<AdCue> first, List<AdCue> second) {
      ConcurrentLinkedQueue<AdCue> queue = new ConcurrentLinkedQueue<>();
      int secondIndex = 0;
      int firstIndex = 0;

      for(int step = 0; step < first.size() + second.size(); step++) {
         if(firstIndex < first.size() && secondIndex < second.size()) {
            AdCue firstCue = first.get(firstIndex);
            AdCue secondCue = second.get(secondIndex);
            // The first cue goes out when it is a pre-roll, when the second cue is a post-roll, or
            // when its non-negative offset is not greater than the second cue's.
            if(firstCue.offset != -1.0F && secondCue.offset != -2.0F && (!(firstCue.offset >= 0.0F) || !(firstCue.offset <= secondCue.offset))) {
               if(secondCue.offset == -1.0F || firstCue.offset == -2.0F || secondCue.offset >= 0.0F && firstCue.offset > secondCue.offset) {
                  queue.add(secondCue);
                  secondIndex++;
               }
            } else {
               queue.add(firstCue);
               firstIndex++;
            }
         } else if(firstIndex < first.size()) {
            queue.add(first.get(firstIndex));
            firstIndex++;
         } else if(secondIndex < second.size()) {
            queue.add(second.get(secondIndex));
            secondIndex++;
         }
      }

      return queue;
   }

   /**
    * Starts the break for the head cue unless one is already playing or the last ad failed.
    * adBreakPlaying is set even when a manager is already initialized and nothing is dequeued, so
    * the thread waits until a completion clears it.
    */
   public final synchronized void playAdBreak() {
      if(!this.adBreakPlaying && !this.adErrorOccurred) {
         AdCue next = this.adQueue.peek();
         // A head cue at the same offset as the previous break keeps the content state saved by
         // that break.
         if(this.lastCue != null && next != null && this.lastCue.offset == next.offset) {
            this.playerBridge.saveContentState = false;
         } else {
            this.playerBridge.saveContentState = true;
         }

         this.adBreakPlaying = true;
         if(!this.controller.adsManagerInitialized) {
            this.controller.startAdPlayback();
            this.lastCue = this.adQueue.poll();
         }
      }
   }

   @Override
   public final void onPlaylistItem(int index, PlaylistItem item) {
      this.playlistIndex = index;
      this.adQueue.clear();
      // Percentage cues of the previous item are not merged into this one.
      this.percentCues.clear();
      if(this.playlistItems != null && this.playlistItems.get(this.playlistIndex).getAdSchedule() != null
            && this.playlistItems.get(this.playlistIndex).getAdSchedule().size() > 0
            || this.advertising != null && this.advertising.getClient() == AdSource.IMA) {
         this.adsEnabled = true;
         this.cuePointsPublished = false;
         this.lastCue = null;
         this.playerBridge.reset();
         if(this.schedulerThread != null) {
            this.schedulerThread.interrupt();
            this.schedulerThread = null;
         }
      }

      try {
         if(this.adsEnabled && this.adQueue.isEmpty()) {
            if(!this.isVmap) {
               ArrayList<AdCue> cues = new ArrayList<>();
               if(this.playlistItems != null) {
                  List<AdBreak> adSchedule = this.playlistItems.get(this.playlistIndex).getAdSchedule();
                  if(adSchedule == null && this.advertising instanceof Advertising
                        || adSchedule != null && adSchedule.size() == 0 && this.advertising instanceof Advertising) {
                     adSchedule = ((Advertising)this.advertising).getSchedule();
                  }

                  if(adSchedule != null) {
                     for(AdBreak adBreak : adSchedule) {
                        AdCue cue = new AdCue(adBreak);
                        // percentage offsets are resolved once the content duration is known
                        if(cue.adBreak.getOffset().contains("%")) {
                           this.percentCues.add(cue);
                           continue;
                        }

                        cue.resolveOffset(this.playbackController.getDuration());
                        cues.add(cue);
                     }
                  }
               }

               // Orders the cues with AdCue's own comparison, not with sortByOffset.
               Collections.sort(cues);
               this.adQueue = new ConcurrentLinkedQueue<>(cues);
               if(this.adQueue.peek() != null && this.adQueue.peek().offset == -1.0F) {
                  this.playNextAd();
               }
            } else {
               this.playNextAd();
            }
         }
      } catch (AdvertisingException e) {
         // An AdvertisingException from playNextAd is only logged, so the item plays without that
         // request.
         e.printStackTrace();
      }
   }

   /**
    * True only while ads are enabled and a post-roll (-2) cue is still queued.
    */
   public final boolean hasPostrollCue() {
      if(this.adsEnabled && !this.adQueue.isEmpty()) {
         Iterator<AdCue> iterator = this.adQueue.iterator();
         while(iterator.hasNext()) {
            if(iterator.next().offset == -2.0F) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Clears the schedule and stops the thread. isVmap, lastCue, percentCues and playlistIndex keep
    * their values.
    */
   protected final void reset() {
      this.advertising = null;
      this.playlistItems = null;
      if(this.schedulerThread != null) {
         this.schedulerThread.interrupt();
      }

      this.schedulerThread = null;
      this.adsEnabled = false;
      this.cuePointsPublished = false;
      this.adRequested = false;
      this.adBreakPlaying = false;
      this.contentComplete = false;
      this.adQueue.clear();
   }

   @Override
   public final void onAdComplete(String tag) {
      // Clearing both flags lets the scheduler thread request and start the next cue.
      this.adBreakPlaying = false;
      this.adRequested = false;
   }

   @Override
   public final void onAdSkipped(String tag) {
      // A skipped ad moves the schedule forward the same way as a completed one.
      this.onAdComplete(tag);
   }

   /**
    * Drops the failed cue, unless playAdBreak already dequeued it as the break started, and
    * requests the next one.
    */
   @Override
   public final void onAdError(String tag, String message) {
      boolean cueDequeued = this.adBreakPlaying;
      this.adBreakPlaying = false;
      this.adRequested = false;
      this.adErrorOccurred = true;
      if(!cueDequeued) {
         this.adQueue.poll();
      }
      // Requests the new queue head, or the VMAP tag again, right away without waiting for the
      // preload window.
      this.playNextAd();
   }

   /**
    * Loops while the queue has cues and does nothing on ticks where a break is playing or progress
    * is not ready. It ends when the queue empties or it is interrupted.
    */
   public final class SchedulerThread extends Thread {
      private SchedulerThread() {
      }

      @Override
      public final void run() {
         try {
            while(!ImaScheduler.this.adQueue.isEmpty()) {
               if(!ImaScheduler.this.adBreakPlaying) {
                  // The progress provider reports seconds, so the values are multiplied by 1000 to
                  // compare with the offsets in milliseconds.
                  VideoProgressUpdate progress = ImaScheduler.this.contentProgressProvider.getContentProgress();
                  if(progress != VideoProgressUpdate.VIDEO_TIME_NOT_READY) {
                     AdCue cue = ImaScheduler.this.adQueue.peek();
                     if(cue != null) {
                        if(isWithinPreloadWindow(progress.getCurrentTime() * 1000.0F,
                              progress.getDuration() * 1000.0F, cue.offset)) {
                           // Can run on every tick inside the window; repeated calls return at
                           // once because of adRequested.
                           ImaScheduler.this.playNextAd();
                        }

                        // A post-roll is requested here near the end of content but is never
                        // started by this thread.
                        if(cue.offset != -2.0F && progress.getCurrentTime() * 1000.0F >= cue.offset) {
                           ImaScheduler.this.playAdBreak();
                        }
                     }
                  }
               }

               // An interrupt during the sleep ends the loop through the catch below.
               Thread.sleep(500L);
            }
         } catch (InterruptedException e) {
            Log.e("ImaScheduler", "AdScheduler interrupted!");
         }
      }
   }
}
