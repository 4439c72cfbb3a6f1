/*
 * Draws a play, pause or replay icon or a buffering spinner over the video, and can be locked so
 * none of them shows. The show and hide methods write each view's wanted visibility into
 * visibilityMap and, unless locked, apply the whole map to the views. setLocked(true) saves the
 * current visibilities into the map and hides everything; showPlayIcon, showReplayIcon and
 * hideBuffering still record their state while locked, and setLocked(false) applies whatever the
 * map holds. The buffering flag makes showPauseIcon show the spinner instead of the pause icon.
 */
package com.longtailvideo.jwplayer.vr.controls;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.longtailvideo.jwplayer.vr.R;
import com.longtailvideo.jwplayer.vr.utils.ViewFadeUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Play/Pause/Replay icon display
 */
public class PlaybackIconOverlay extends FrameLayout {

    @Nullable private ImageView playIcon;
    @Nullable private ImageView pauseIcon;
    @Nullable private ImageView replayIcon;
    @Nullable private ProgressBar bufferSpinner;

    private boolean buffering;
    private boolean locked = false;

    /**
     * Holds the wanted visibility per view and is what applyVisibility writes out. A key is null
     * when a view is missing from the layout; HashMap accepts that, and applyVisibility skips it.
     */
    private Map<View, Integer> visibilityMap = new HashMap<>();

    public PlaybackIconOverlay(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.icon_controller, this, true);

        // The starting state shows only the play icon.
        playIcon = (ImageView) findViewById(R.id.ic_play);
        if (playIcon != null) {
            playIcon.setVisibility(VISIBLE);
        }

        pauseIcon = (ImageView) findViewById(R.id.ic_pause);
        if (pauseIcon != null) {
            pauseIcon.setVisibility(GONE);
        }

        replayIcon = (ImageView) findViewById(R.id.ic_replay);
        if (replayIcon != null) {
            replayIcon.setVisibility(GONE);
        }

        bufferSpinner = (ProgressBar) findViewById(R.id.ic_buffer_spinner);
        if (bufferSpinner != null) {
            bufferSpinner.setVisibility(GONE);
        }
    }

    /**
     * Applies at once, even while locked; the spinner's entry is left as it is.
     */
    public void hideIcons() {
        visibilityMap.put(playIcon, GONE);
        visibilityMap.put(pauseIcon, GONE);
        visibilityMap.put(replayIcon, GONE);
        applyVisibility();
    }

    public void showPauseIcon() {
        visibilityMap.put(playIcon, GONE);
        visibilityMap.put(replayIcon, GONE);

        // Stops any fade still running from an earlier call and restores full opacity, so a repeat
        // call restarts the 2000 ms fade from opaque.
        if (pauseIcon != null) {
            ViewFadeUtil.cancelAnimation(pauseIcon);
            pauseIcon.setAlpha(1.0f);
        }

        if (!locked) {
            // While buffering, the spinner takes the pause icon's place and no fade runs. While
            // locked, only the play and replay entries get recorded.
            if (buffering) {
                visibilityMap.put(bufferSpinner, VISIBLE);
                applyVisibility();
            } else {
                visibilityMap.put(pauseIcon, VISIBLE);
                applyVisibility();
                if (pauseIcon != null) {
                    ViewFadeUtil.fadeOut(pauseIcon, 2000);
                }
            }
        }
    }

    public void showPlayIcon() {
        visibilityMap.put(pauseIcon, GONE);
        visibilityMap.put(replayIcon, GONE);
        visibilityMap.put(bufferSpinner, GONE);
        visibilityMap.put(playIcon, VISIBLE);

        if (!locked) {
            applyVisibility();
        }
    }

    public void showBuffering() {
        // Set even while locked, so a later showPauseIcon still picks the spinner.
        buffering = true;

        // While locked, the map is left unchanged, so unlocking later does not bring up the
        // spinner because of this call.
        if (!locked) {
            visibilityMap.put(playIcon, GONE);
            visibilityMap.put(pauseIcon, GONE);
            visibilityMap.put(replayIcon, GONE);
            visibilityMap.put(bufferSpinner, VISIBLE);
            applyVisibility();
        }
    }

    public void hideBuffering() {
        buffering = false;
        visibilityMap.put(bufferSpinner, GONE);
        // While locked, the state is only recorded, as in showPlayIcon.
        if (!locked) {
            applyVisibility();
        }
    }

    public void showReplayIcon() {
        visibilityMap.put(pauseIcon, GONE);
        visibilityMap.put(playIcon, GONE);
        visibilityMap.put(bufferSpinner, GONE);
        visibilityMap.put(replayIcon, VISIBLE);

        if (!locked) {
            applyVisibility();
        }
    }

    private void applyVisibility() {
        for (Map.Entry<View, Integer> entry : visibilityMap.entrySet()) {
            View icon = entry.getKey();
            if (icon != null) {
                icon.setVisibility(entry.getValue());
            }
        }
    }

    /**
     * Locking first copies each view's current visibility into the map. Unlocking then restores
     * what was on screen, overlaid with any state recorded while locked.
     */
    public void setLocked(boolean active) {
        locked = active;
        if (locked) {
            if (playIcon != null) {
                visibilityMap.put(playIcon, playIcon.getVisibility());
                playIcon.setVisibility(GONE);
            }

            if (pauseIcon != null) {
                visibilityMap.put(pauseIcon, pauseIcon.getVisibility());
                pauseIcon.setVisibility(GONE);
            }

            if (replayIcon != null) {
                visibilityMap.put(replayIcon, replayIcon.getVisibility());
                replayIcon.setVisibility(GONE);
            }

            if (bufferSpinner != null) {
                visibilityMap.put(bufferSpinner, bufferSpinner.getVisibility());
                bufferSpinner.setVisibility(GONE);
            }
        } else {
            applyVisibility();
        }
    }
}
