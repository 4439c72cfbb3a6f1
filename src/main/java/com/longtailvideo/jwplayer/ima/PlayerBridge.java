/*
 * Adapts the native player to the IMA SDK's VideoAdPlayer and ContentProgressProvider interfaces,
 * and forwards ad player state changes to the registered IMA callbacks. When IMA calls loadAd, the
 * current content player is released and an ad player is created through PlayerManager, with this
 * object as its listener. The shared adActive flag gates three things: ad progress reporting,
 * content progress reporting, and callback dispatch. Ad position and duration are cached so a
 * paused ad can be rebuilt at its offset and so sendAdEvent can report them to the script instance
 * through JsBridge. resumeContent hands playback back to content, either by creating a player for
 * adTag at startPosition or by restarting the current player.
 */
package com.longtailvideo.jwplayer.ima;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;
import com.longtailvideo.jwplayer.core.JsBridge;
import com.longtailvideo.jwplayer.core.PlayerSettings;
import com.longtailvideo.jwplayer.media.PlayerManager;
import com.longtailvideo.jwplayer.media.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlayerBridge subscribes to events from the native player,
 * and provides the IMA SDK with an interface to the current player.
 */
public class PlayerBridge implements VideoPlayer.Listener {
    /** State variables */
    public boolean adActive = false;
    boolean initialized = true;
    /**
     * IMA adds and removes entries through the adapter's addCallback and removeCallback; each
     * ready, ended or error event of an active ad is sent to every entry.
     */
    public final List<VideoAdPlayerCallback> callbacks = new ArrayList<VideoAdPlayerCallback>(1);
    /**
     * When true and adTag is set, resumeContent creates a fresh player for adTag instead of
     * restarting the current one; reset turns it off.
     */
    boolean reloadAd = true;
    /** False for a break at the same offset as the last, which keeps the content state it saved */
    boolean saveContentState = true;
    Ad currentAd;

    /**
     * Kept so resumeAd can rebuild the same ad after pauseAd has released its player.
     */
    private String adUrl;
    /**
     * A value of -1 means no saved offset; getAdProgress and pauseAd update it, loadAd passes it
     * as the start position and sendAdEvent reports it.
     */
    private long adPosition = -1;
    private long adDuration = -1;

    /** Bridges to the player */
    public JsBridge jsBridge;
    /**
     * Holds the single current player, so ad and content players take turns in it rather than
     * coexisting.
     */
    PlayerManager playerManager;

    /** Convenience reference */
    private ImaController controller;

    /** The actual ad player, this swaps out every time an ad is played */
    public VideoPlayer player;
    /** The actual ad player, Exoplayer control */
    private PlayerControl playerControl;
    /** stores location of the content player */
    long startPosition;

    /** Settings */
    PlayerSettings settings;

    /** Interfaces between IMA SDK and the player */
    VideoAdPlayer videoAdPlayer;
    ContentProgressProvider contentProgressProvider;
    String adTag;

    /**
     * Only stores references and builds the two IMA-facing adapters; no player exists until IMA
     * calls loadAd.
     */
    public PlayerBridge(final ImaController controller, PlayerManager playerManager, JsBridge jsBridge, PlayerSettings settings) {
        this.controller = controller;
        this.jsBridge = jsBridge;
        this.settings = settings;
        this.playerManager = playerManager;
        adActive = false;
        startPosition = -1;

        videoAdPlayer = new VideoAdPlayer() {
            /**
             * Return the progress of the currently playing ad to IMA SDK.
             */
            public VideoProgressUpdate getAdProgress() {
                // A total duration of -1 means the ad player does not know its length yet, so IMA
                // gets VIDEO_TIME_NOT_READY until it does.
                if (adActive && player != null && player.getTotalDuration() != -1) {
                    // The cached values are what sendAdEvent later reports as position and
                    // duration.
                    adPosition = player.getCurrentPosition();
                    adDuration = player.getTotalDuration();
                    return new VideoProgressUpdate(player.getCurrentPosition(), player.getTotalDuration());
                }
                else return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }

            /**
             * Start playing the ad.
             */
            public void playAd() {
                adActive = true;
                // Content playback is switched off on the script side before the ad player starts.
                PlayerBridge.this.jsBridge.setContentPlayback(false);
                // playerControl is assigned by loadAd, so IMA must call loadAd before playAd.
                playerControl.start();
            }

            /**
             * Load Ad into player.
             */
            public void loadAd(String adTag) {
                // Set before the player is created so its first state changes are already
                // forwarded to IMA.
                adActive = true;
                adUrl = adTag;
                // Release the current player
                if (PlayerBridge.this.playerManager.currentPlayer != null) {
                    // The content player is released first, because PlayerManager holds one
                    // current player.
                    PlayerBridge.this.playerManager.releasePlayer(true);
                }
                // Starts at adPosition, which is -1 for a new ad, or the offset saved by pauseAd
                // when reached through resumeAd.
                player = PlayerBridge.this.playerManager.createPlayer(adUrl, false, adPosition, false);
                // Registering this bridge routes the ad player's state and error events to
                // onStateChanged and onError.
                player.addListener(PlayerBridge.this);
                playerControl = player.playerControl;
            }

            /**
             * Stop playing ad.
             */
            public void stopAd() {

                PlayerBridge.this.jsBridge.setContentPlayback(true);

                // Remove ad player
                PlayerBridge.this.playerManager.releasePlayer(true);
                player = null;

                // Reset offset position
                adPosition = -1;
                adDuration = -1;

            }

            /**
             * Pause playing ad.
             */
            public void pauseAd() {
                // Pausing releases the ad player instead of pausing it, after saving its position;
                // it only acts once the controller reports ready.
                if (player != null && controller.ready) {
                    adPosition = player.getCurrentPosition();
                    PlayerBridge.this.playerManager.releasePlayer(false);
                }
            }

            /**
             * Resume ad playback.
             */
            public void resumeAd() {
                // Rebuilds the ad at the saved offset. For example, a pause at 12000 stores
                // adPosition 12000, and loadAd then creates the player starting at 12000 before
                // playAd starts it.
                loadAd(adUrl);
                playAd();
            }


            public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                callbacks.add(videoAdPlayerCallback);
            }

            public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                callbacks.remove(videoAdPlayerCallback);
            }
        };

        contentProgressProvider = new ContentProgressProvider() {
            public VideoProgressUpdate getContentProgress() {
                // This local shadows the ad player field and reads whatever player PlayerManager
                // currently holds.
                VideoPlayer player = PlayerBridge.this.playerManager.currentPlayer;
                // While an ad is active, when no player exists, or when its duration is still -1,
                // IMA is told content time is not ready.
                if (adActive || player == null || player.getTotalDuration() == -1)
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                return new VideoProgressUpdate(player.getCurrentPosition(), player.getTotalDuration());
            }
        };
    }

    /**
     * Returns playback to content after an ad break: it enables content on the script side, drops
     * the ad player and then reloads or restarts content.
     */
    public void resumeContent() {
        jsBridge.setContentPlayback(true);

        // Releases only when the ad player is still the current one, so an already installed
        // content player is kept.
        if (player != null && playerManager.currentPlayer == player) {
            playerManager.releasePlayer(true);
        }

        jsBridge.markPlayReady();

        // With reloadAd set, any current player is released and a new one is created for adTag at
        // the saved startPosition.
        if (adTag != null && reloadAd) {
            if (playerManager.currentPlayer != null) {
                playerManager.releasePlayer(true);
            }
            playerManager.createPlayer(this.adTag, true, startPosition, true);
        } else {
            // Otherwise the player already in PlayerManager is simply restarted.
            VideoPlayer player = playerManager.currentPlayer;
            if (player != null) {
                player.playerControl.start();
            }
        }

    }

    /**
     * Builds the fields every ad event shares: the client name and the controller's ad tag URL.
     */
    public JSONObject buildBaseObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("client", "googima");
        result.put("tag", controller.adTagUrl);
        return result;
    }


    /**
     * Sends an ad event with the properties of the current ad to the player's script instance.
     */
    protected void sendAdEvent(String eventType, Ad currentAd) {
        // Java assertions run only when enabled, so without them this check is skipped.
        assert currentAd != null : " currentAd is null!";

        try {
            JSONObject result = buildBaseObject();

            result.put("creativetype", "video");
            result.put("linear", currentAd.isLinear() ? "linear" : "non-linear");

            String adPosition;
            // Pod index 0 maps to "pre", -1 maps to "post", and any other index, such as 2, maps
            // to "mid".
            switch (currentAd.getAdPodInfo().getPodIndex()) {
                case 0 : adPosition="pre"; break;
                case -1 : adPosition="post"; break;
                default : adPosition="mid"; break;
            }
            result.put("adposition", adPosition);

            // These are the cached fields, not the local string; both are -1 until getAdProgress
            // has seen a known duration.
            result.put("position", this.adPosition);
            result.put("duration", this.adDuration);
            // sequence is the ad's place within its pod, and podCount is the number of ads in that
            // pod.
            result.put("sequence", currentAd.getAdPodInfo().getAdPosition());
            result.put("podCount", currentAd.getAdPodInfo().getTotalAds());
            result.put("adsystem", ""); // not available

            // eventType is inserted as-is, so it must already be a valid script expression, such
            // as a quoted event name.
            String command = "playerInstance.trigger(" + eventType + ", " + result.toString() + ");";
            jsBridge.execute(command);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends each cue point to the script player as an "Advertisement" cue; an empty list sends
     * nothing.
     */
    protected void setCues(List<Float> cuePoints) {
        // Insert cue points into native player

        if (cuePoints.size() != 0) {
            try {
                JSONArray cues = new JSONArray();
                for (int i = 0; i < cuePoints.size(); i++) {
                    JSONObject cue = new JSONObject();
                    // Math.round on a float yields the nearest whole number, so 29.6 becomes 30
                    // and 29.4 becomes 29.
                    cue.put("begin", Math.round(cuePoints.get(i)));
                    cue.put("text", "Advertisement");
                    cues.put(cue);
                }
                String cuejs = "playerInstance.setCues(" + cues.toString() + ");";
                jsBridge.execute(cuejs);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the ad state to its idle values; with reloadAd off, the next resumeContent restarts
     * the current player rather than creating one.
     */
    public void reset() {
        adActive = false;
        reloadAd = false;
        initialized = true;
        adUrl = null;
        adPosition = -1;
        adDuration = -1;
    }

    // VideoPlayer.Listener methods
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Only READY and ENDED are forwarded, and only while an ad is active; other states and
        // content playback are ignored.
        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                if (adActive) {
                    for (VideoAdPlayerCallback c : callbacks) {
                        c.onPlay();
                    }
                    // The script side is told playback is ready once the ad player reaches READY.
                    jsBridge.markPlayReady();
                }
                break;
            case ExoPlayer.STATE_ENDED:
                if (adActive) {
                    for (VideoAdPlayerCallback c : callbacks) {
                        c.onEnded();
                    }
                }
                break;
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // Do nothing
    }

    @Override
    public void onError(Exception e) {
        // Errors are always printed, but IMA hears of them only while an ad is active.
        e.printStackTrace();
        if (adActive) {
            for (VideoAdPlayerCallback c : callbacks) {
                c.onError();
            }
        }
    }
}
