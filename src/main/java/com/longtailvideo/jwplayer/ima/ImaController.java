/*
 * Runs IMA ads for the player. It keeps one ads loader for its whole life, builds a new display
 * container and request for each break, and turns ads-manager and ad events into calls on the
 * PlayerBridge, the PlaybackController and the web player's JavaScript. ImaScheduler decides when
 * requestAds and playAdBreak run. onAdsManagerLoaded stores the manager and releases a semaphore
 * and a latch. startAdPlayback then starts a background thread that waits on that semaphore and
 * runs the manager's init on the main thread. Ad events are acted on only after startAdPlayback
 * has set started. clearAdState and stop return the controller to its state before a request.
 */
package com.longtailvideo.jwplayer.ima;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerContext;
import com.longtailvideo.jwplayer.core.WebPlayerView;
import com.longtailvideo.jwplayer.core.events.EventRegistry;
import com.longtailvideo.jwplayer.core.playback.PlaybackController;
import com.longtailvideo.jwplayer.core.playback.PlaybackStateMachine;
import com.longtailvideo.jwplayer.core.tracking.AdTracker;
import com.longtailvideo.jwplayer.media.ads.AdBreak;
import com.longtailvideo.jwplayer.media.ads.AdSource;
import com.longtailvideo.jwplayer.media.ads.AdvertisingBase;
import com.longtailvideo.jwplayer.media.ads.AdvertisingException;
import com.longtailvideo.jwplayer.media.ads.VMAPAdvertising;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.longtailvideo.jwplayer.player.PlayerView;
import com.longtailvideo.jwplayer.media.VideoPlayer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also watches the ad container's children so it can hold the WebView that the SDK adds and remove
 * it later.
 */
public final class ImaController implements ViewGroup.OnHierarchyChangeListener, AdErrorEvent.AdErrorListener,
      AdEvent.AdEventListener, AdsLoader.AdsLoadedListener {
   /**
    * Manager for the current ad response. It is set in onAdsManagerLoaded and set back to null
    * when it is destroyed on ALL_ADS_COMPLETED or in clearAdState's posted runnable.
    */
   public AdsManager adsManager;
   String adTagUrl;
   protected AdTracker adTracker;
   /**
    * A new container is built in each requestAds, so every request gets its own container bound to
    * the same player and view.
    */
   private AdDisplayContainer adDisplayContainer;
   /**
    * Thread started by startAdPlayback that waits for the ads manager. onAdError and clearAdState
    * interrupt it.
    */
   private Thread initThread;
   /**
    * Last WebView added to the ad container; onChildViewAdded and onChildViewRemoved keep it
    * current so clearAdState can remove it.
    */
   private WebView adWebView;
   /**
    * Set on the init thread right after it posts init to the main looper, so it can be true before
    * init has run. The ready field marks when init has actually run.
    */
   public volatile boolean adsManagerInitialized = false;
   /** Set once an ads manager has been initialized; PlayerBridge pauses an ad only then. */
   volatile boolean ready = false;
   /**
    * Holds no permits at first and gets one permit per loaded ads manager. requestAds and
    * clearAdState replace it, so a permit from an earlier load never satisfies a later wait.
    */
   private Semaphore adsLoadedSemaphore = new Semaphore(0, true);
   /**
    * Counted down when a manager loads, for code that needs to block until then. clearAdState
    * replaces it with a new latch of count one.
    */
   public CountDownLatch adsLoadedLatch = new CountDownLatch(1);
   public boolean adActive = false;
   /**
    * Guards startAdPlayback so it runs once per request cycle. While it is false, onAdEvent
    * ignores every event.
    */
   private boolean started = false;
   /**
    * True when the loaded manager reports a cue point of -1. It is read on ALL_ADS_COMPLETED and
    * cleared in clearAdState.
    */
   public boolean hasPostroll = false;
   private Context context;
   private ViewGroup adContainer;
   public PlayerBridge playerBridge;
   public PlaybackController playbackController;
   private WebPlayerView webPlayer;
   public ImaScheduler scheduler;
   /**
    * Handler on the main looper, used to run the manager's init on the main thread.
    */
   public Handler mainHandler;
   private ImaSdkFactory sdkFactory;
   /**
    * A single loader created in the constructor and reused for every request. It is
    * package-visible so ContentCompleteRunnable can reach it.
    */
   AdsLoader adsLoader;

   /**
    * Wires the bridge and scheduler to this controller. It registers this object for child-view
    * changes in the ad container and for the loader's errors and loaded managers.
    */
   public ImaController(Context context, ViewGroup adContainer, PlayerView playerView, PlaybackController playbackController,
         WebPlayerView webPlayer, EventRegistry eventRegistry, PlayerContext playerContext) {
      this.context = context;
      this.adContainer = adContainer;
      this.playerBridge = new PlayerBridge(this, playerContext.playerManager, playerContext.jsBridge, playerContext.settings);
      this.playbackController = playbackController;
      this.webPlayer = webPlayer;
      // Must come after the bridge is built, because the scheduler's constructor reads
      // playerBridge.contentProgressProvider.
      this.scheduler = new ImaScheduler(this, this.playerBridge, this.playbackController, eventRegistry);
      this.mainHandler = new Handler(context.getMainLooper());
      this.adContainer.setOnHierarchyChangeListener(this);
      this.sdkFactory = ImaSdkFactory.getInstance();
      this.adsLoader = this.sdkFactory.createAdsLoader(context);
      this.adsLoader.addAdErrorListener(this);
      this.adsLoader.addAdsLoadedListener(this);
   }

   /**
    * Checks every break of every playlist item and throws AdvertisingException if any break is not
    * IMA, before any scheduler field changes. It then hands the advertising and playlist to the
    * scheduler and enables ads.
    */
   public final void setAdvertising(AdvertisingBase advertising, List<PlaylistItem> playlistItems) {
      if(playlistItems != null) {
         for(PlaylistItem item : playlistItems) {
            if(item.getAdSchedule() != null) {
               for(AdBreak adBreak : item.getAdSchedule()) {
                  if(adBreak.getAd().getSource() != AdSource.IMA) {
                     throw new AdvertisingException("You are not allowed to mix regular VAST Ads and IMA VAST Ads!");
                  }
               }
            }
         }
      }

      scheduler.advertising = advertising;
      scheduler.playlistItems = playlistItems;
      scheduler.contentProgressProvider = scheduler.playerBridge.contentProgressProvider;
      // Starts the scheduler at the first playlist item. onPlaylistItem later overwrites this with
      // the index it receives.
      scheduler.playlistIndex = 0;
      if(scheduler.advertising instanceof VMAPAdvertising) {
         scheduler.isVmap = true;
      }

      scheduler.adsEnabled = true;
   }

   /**
    * Sends one asynchronous ad request and announces it to the web player. The answer arrives
    * later through onAdsManagerLoaded or onAdError. adPosition and offset come from playNextAd,
    * for example "mid" and "30" for a cue at 30000 ms.
    */
   protected final void requestAds(String adTagUrl, String adPosition, String offset) {
      this.adTagUrl = adTagUrl;
      // A fresh semaphore with no permits for this request. startAdPlayback captures whichever
      // semaphore is current when it runs, so it must run after this line to wait for this
      // request's release.
      this.adsLoadedSemaphore = new Semaphore(0);
      this.adDisplayContainer = this.sdkFactory.createAdDisplayContainer();
      this.adDisplayContainer.setPlayer(this.playerBridge.videoAdPlayer);
      this.adDisplayContainer.setAdContainer(this.adContainer);
      AdsRequest request = this.sdkFactory.createAdsRequest();
      request.setAdTagUrl(this.adTagUrl);
      request.setAdDisplayContainer(this.adDisplayContainer);
      request.setContentProgressProvider(this.playerBridge.contentProgressProvider);
      this.adsLoader.requestAds(request);

      try {
         JSONObject json = this.playerBridge.buildBaseObject();
         // Adds the break position and offset to the bridge's base payload for the JavaScript
         // adRequest event.
         json.put("adposition", adPosition);
         json.put("offset", offset);
         String script = "playerInstance.trigger('adRequest'," + json.toString() + ");";
         this.webPlayer.runJavascript(script);
      } catch (JSONException e) {
         // A JSON failure only skips the JavaScript event, because the request has already been
         // sent above.
         e.printStackTrace();
      }
   }

   /**
    * Registers this object for the new manager's errors and events, notes whether the response has
    * a post-roll, and then wakes any init thread.
    */
   @Override
   public final void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
      this.adsManager = event.getAdsManager();
      this.adsManager.addAdErrorListener(this);
      this.adsManager.addAdEventListener(this);
      // IMA reports a post-roll as cue point -1
      for(Float cuePoint : this.adsManager.getAdCuePoints()) {
         if(cuePoint.floatValue() == -1.0F) {
            this.hasPostroll = true;
            break;
         }
      }

      // If startAdPlayback has not run yet, the permit stays until the init thread acquires it.
      // The order of the two calls does not matter.
      this.adsLoadedSemaphore.release();
      this.adsLoadedLatch.countDown();
   }

   @Override
   public final void onAdEvent(AdEvent event) {
      // Events that arrive before startAdPlayback are dropped, LOADED included, so the manager is
      // only started after playback preparation.
      if(this.started) {
         switch(event.getType()) {
         // Starts the loaded ad. The tracker is created once and then kept for later ads.
         case LOADED:
            this.adsManager.start();
            if(this.adTracker == null) {
               this.adTracker = new AdTracker(this.playerBridge);
            }
            break;
         // Tells the web player the ad completed, then flushes tracking.
         case COMPLETED: {
            try {
               JSONObject json = this.playerBridge.buildBaseObject();
               this.webPlayer.runJavascript("playerInstance.trigger(jwplayer.events.JWPLAYER_AD_COMPLETE," + json.toString() + ");");
            } catch (JSONException e) {
               e.printStackTrace();
            }
            flushTracker();
            break;
         }
         case CLICKED:
            this.playerBridge.sendAdEvent("jwplayer.events.JWPLAYER_AD_CLICK", event.getAd());
            flushTracker();
            break;
         case SKIPPED:
            this.playerBridge.sendAdEvent("jwplayer.events.JWPLAYER_AD_SKIPPED", event.getAd());
            flushTracker();
            break;
         // Depends on a LOADED event having created adTracker first.
         case STARTED:
            this.playerBridge.sendAdEvent("jwplayer.events.JWPLAYER_AD_IMPRESSION", event.getAd());
            this.adTracker.track();
            break;
         // Resumes the bridge's ad player and records tracking.
         case RESUMED:
            this.playerBridge.videoAdPlayer.resumeAd();
            this.adTracker.track();
            break;
         // Pauses content and saves where it stood so it can be resumed after the break. It then
         // tells the JS bridge that content is no longer playing and hides the player controls.
         case CONTENT_PAUSE_REQUESTED: {
            this.playbackController.onContentPaused();
            PlayerBridge bridge = this.playerBridge;
            // saveContentState is false when playAdBreak sees back-to-back cues with the same
            // offset, so the state saved by the first break is kept. Content is not resumed inside
            // its last second. For example, with a 60000 ms duration, position 59500 is not below
            // 59000, so reloadAd is false. A negative duration always resumes.
            if(bridge.saveContentState) {
               bridge.adTag = bridge.playerManager.currentMedia;
               VideoPlayer videoPlayer = bridge.playerManager.currentPlayer;
               if(videoPlayer != null) {
                  bridge.startPosition = videoPlayer.getCurrentPosition();
                  long duration = videoPlayer.getTotalDuration();
                  bridge.reloadAd = duration < 0L || bridge.startPosition < duration - 1000L;
               } else {
                  bridge.reloadAd = false;
               }
            } else {
               bridge.reloadAd = true;
            }

            bridge.jsBridge.setContentPlayback(false);
            if(bridge.settings.controls) {
               this.webPlayer.setControlsVisible(false);
            }

            flushTracker();
            break;
         }
         // For non-VMAP schedules, content is not resumed when the break that just played was a
         // post-roll (-2) or the next queued cue is a pre-roll (-1). VMAP always resumes.
         case CONTENT_RESUME_REQUESTED: {
            boolean resumeContent;
            if(!scheduler.isVmap) {
               if(scheduler.lastCue != null && scheduler.lastCue.offset == -2.0F) {
                  resumeContent = false;
               } else {
                  AdCue next = scheduler.adQueue.peek();
                  if(next != null && next.offset == -1.0F) {
                     resumeContent = false;
                  } else {
                     resumeContent = true;
                  }
               }
            } else {
               resumeContent = true;
            }

            if(resumeContent) {
               this.playerBridge.resumeContent();
            }

            // Clears the bridge's record of the active ad whether or not content resumes.
            PlayerBridge bridge = this.playerBridge;
            bridge.adActive = false;
            bridge.currentAd = null;
            // another ad break follows right away, so the controls stay hidden
            boolean nextBreakDue = false;
            if(!scheduler.isVmap) {
               AdCue next = scheduler.adQueue.peek();
               // Two cases: a post-roll followed by another post-roll, or a queued non-post-roll
               // cue due within 250 ms. For example, at position 29800 ms a cue at 30000 ms gives
               // 30050 >= 30000, so the controls stay hidden.
               if(scheduler.lastCue != null && next != null && scheduler.lastCue.offset == -2.0F && next.offset == -2.0F
                     || next != null && (float)(scheduler.playbackController.getPosition() + 250L) >= next.offset && next.offset != -2.0F) {
                  nextBreakDue = true;
               }
            }

            if(!nextBreakDue) {
               if(bridge.settings.controls) {
                  this.webPlayer.setControlsVisible(true);
               }

               flushTracker();
            }
            break;
         }
         // Destroys the finished manager. For non-VMAP schedules it then requests the queue head,
         // and if the queue is empty it disables ads.
         case ALL_ADS_COMPLETED: {
            if(this.adsManager != null) {
               this.adsManager.destroy();
               this.adsManager = null;
               this.adsManagerInitialized = false;
            }

            scheduler.adBreakPlaying = false;
            if(!scheduler.isVmap) {
               AdCue next = scheduler.adQueue.peek();
               if(next != null) {
                  try {
                     // Does nothing if a request is already outstanding, because playNextAd checks
                     // adRequested.
                     scheduler.playNextAd();
                     // A pre-roll at the head starts at once if no manager is initialized. After a
                     // post-roll, a further queued post-roll is started directly, because the
                     // scheduler thread never starts post-rolls.
                     if(next.offset == -1.0F) {
                        if(!scheduler.controller.adsManagerInitialized) {
                           scheduler.playbackController.prepareAdPlayback();
                           scheduler.playAdBreak();
                        }
                     } else if(scheduler.lastCue != null && scheduler.lastCue.offset == -2.0F && !scheduler.adQueue.isEmpty()) {
                        scheduler.playAdBreak();
                     }
                  } catch (AdvertisingException e) {
                     e.printStackTrace();
                  }
               } else {
                  scheduler.adsEnabled = false;
               }
            }

            // Reports ads finished when content has ended and no post-roll cue is queued, or when
            // this response had a post-roll cue point.
            if(this.scheduler.contentComplete && !this.scheduler.hasPostrollCue() || this.hasPostroll) {
               this.playbackController.onAdsFinished();
            }

            flushTracker();
            break;
         }
         default:
            break;
         }
      }
   }

   /**
    * Reports error code 1 to the web player, stops any init thread that is waiting for a manager,
    * and resumes content.
    */
   @Override
   public final void onAdError(AdErrorEvent event) {
      try {
         JSONObject json = this.playerBridge.buildBaseObject();
         json.put("code", 1);
         this.webPlayer.runJavascript("playerInstance.trigger(jwplayer.events.JWPLAYER_AD_ERROR, " + json.toString() + ");");
      } catch (JSONException e) {
         e.printStackTrace();
      }

      Log.e("ImaController", "Ad Error: " + event.getError().getMessage());
      if(this.initThread != null) {
         this.initThread.interrupt();
      }

      this.playerBridge.resumeContent();
   }

   /**
    * Runs once until clearAdState resets started. It prepares playback for ads, sends a single
    * buffering state change to JavaScript, and starts the init thread.
    */
   public final void startAdPlayback() {
      if(!this.started) {
         this.started = true;
         this.playbackController.prepareAdPlayback();
         // bufferingStateSent keeps the state change from the current state to BUFFERING from
         // being sent twice.
         if(!webPlayer.bufferingStateSent) {
            PlaybackStateMachine stateMachine = webPlayer.stateMachine;
            int currentState = webPlayer.stateMachine.currentState;
            webPlayer.runJavascript("var oldState = playerInstance.getState();triggerEvent('stateChange', '" + stateMachine.states[currentState].jsName + "', 'states.BUFFERING');");
            webPlayer.bufferingStateSent = true;
         }

         // Captured now so the thread waits on this request's semaphore even if the field is
         // replaced later.
         final Semaphore semaphore = this.adsLoadedSemaphore;
         // waits for the ads manager to be loaded, then initializes it on the main thread
         this.initThread = new Thread(new Runnable() {
            @Override
            public final void run() {
               try {
                  semaphore.acquire();
                  ImaController.this.mainHandler.post(new Runnable() {
                     @Override
                     public final void run() {
                        ImaController.this.adsManager.init();
                        ImaController.this.ready = true;
                     }
                  });
                  // Written on the background thread after the post but before init has run on the
                  // main thread.
                  ImaController.this.adsManagerInitialized = true;
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }
         });
         this.initThread.start();
      }
   }

   /**
    * Clears the schedule first, then the ad state.
    */
   public final void stop() {
      this.scheduler.reset();
      this.clearAdState();
   }

   /**
    * Returns to the state before a request. playNextAd calls it before each new request.
    */
   public final void clearAdState() {
      if(this.adWebView != null) {
         this.adContainer.removeView(this.adWebView);
      }

      // An init thread still waiting would wait for a semaphore that is replaced below.
      if(this.initThread != null) {
         this.initThread.interrupt();
      }

      // Allows startAdPlayback to run again and makes onAdEvent ignore events until it does.
      this.started = false;
      this.adTagUrl = null;
      this.adsLoadedSemaphore = new Semaphore(0);
      this.adsLoadedLatch = new CountDownLatch(1);
      this.adActive = false;
      this.hasPostroll = false;
      // The contentComplete call and the destroy run later on the main looper, so adsManager can
      // still be non-null right after this method returns.
      new Handler(this.context.getMainLooper()).post(new Runnable() {
         @Override
         public final void run() {
            ImaController.this.adsLoader.contentComplete();
            if(ImaController.this.adsManager != null) {
               ImaController.this.adsManager.destroy();
               ImaController.this.adsManager = null;
               ImaController.this.adsManagerInitialized = false;
            }
         }
      });
      this.playerBridge.reset();
   }

   /**
    * True when the global advertising client is IMA, or when any playlist item's first scheduled
    * break has an IMA source. Only the first break of each item is checked. A null playlist with
    * non-IMA advertising gives false.
    */
   public static boolean hasImaAds(PlayerConfig config) {
      List<PlaylistItem> playlist = config.getPlaylist();
      AdvertisingBase advertising = config.getAdvertising();
      if(advertising != null && advertising.getClient() == AdSource.IMA) {
         return true;
      }

      if(playlist != null) {
         for(PlaylistItem item : playlist) {
            if(item.getAdSchedule() != null && !item.getAdSchedule().isEmpty()
                  && item.getAdSchedule().get(0).getAd().getSource() == AdSource.IMA) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Only WebView children are kept; if several are added, the last one wins.
    */
   @Override
   public final void onChildViewAdded(View parent, View child) {
      if(child instanceof WebView) {
         // On API 16 only, the ad WebView is switched to a software layer.
         if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            child.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
         }

         this.adWebView = (WebView)child;
      }
   }

   /**
    * Clears the reference only when the removed view is the one being held.
    */
   @Override
   public final void onChildViewRemoved(View parent, View child) {
      if(child == this.adWebView) {
         this.adWebView = null;
      }
   }

   /**
    * Destroys the current manager, if there is one, and resets the scheduler. The loader and the
    * other ad-state fields are not touched.
    */
   public final void destroy() {
      if(this.adsManager != null) {
         this.adsManager.destroy();
      }

      this.scheduler.reset();
   }

   /**
    * adTracker is null until the first LOADED event, so flushing before that does nothing.
    */
   private void flushTracker() {
      if(this.adTracker != null) {
         this.adTracker.flush();
      }
   }
}
