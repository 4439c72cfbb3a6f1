/*
 * Shows a seek bar with elapsed and total time for a PlayerControl, and lets the user seek by
 * dragging. Once setPlayerControl is called, updateProgressTask reads position, duration and
 * buffer level, writes them into the bar and the two labels, and reposts itself to land on the
 * next whole second of playback. The bar runs on a 0–1000 scale, so both the refresh and the drag
 * handler convert between that scale and milliseconds using the player's duration.
 */
package com.longtailvideo.jwplayer.vr.controls;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.util.PlayerControl;
import com.longtailvideo.jwplayer.vr.R;

import java.util.Formatter;
import java.util.Locale;

public class MediaControllerView extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private PlayerControl playerControl;
    private StringBuilder formatBuilder;
    /**
     * Writes into formatBuilder, which formatTime clears before each use, so each returned string
     * must be read before the next call.
     */
    private Formatter formatter;

    @Nullable private SeekBar seekBar;
    @Nullable private TextView durationView;
    @Nullable private TextView currentTimeView;

    private Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            if (playerControl != null) {
                int pos = updateProgress();

                // Aligns the next tick with the next whole second of playback: at position 12345
                // ms the delay is 1000 - 345 = 655 ms. The loop ends once playerControl is null.
                postDelayed(updateProgressTask, 1000 - (pos % 1000));
            }
        }
    };

    public MediaControllerView(Context context) {
        super(context);
        // Attaching to this view lets findViewById search the inflated children; any of the three
        // views may be absent, hence the null checks throughout.
        LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);

        // Views
        seekBar = (SeekBar) findViewById(R.id.mc_seek_bar);
        durationView = (TextView) findViewById(R.id.mc_duration);
        currentTimeView = (TextView) findViewById(R.id.mc_time_current);

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    /**
     * Hides or shows the three child views with GONE, so they also give up their layout space.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            if (seekBar != null) {
                seekBar.setVisibility(VISIBLE);
            }
            if (durationView != null) {
                durationView.setVisibility(VISIBLE);
            }
            if (currentTimeView != null) {
                currentTimeView.setVisibility(VISIBLE);
            }
        } else {
            if (seekBar != null) {
                seekBar.setVisibility(GONE);
            }
            if (durationView != null) {
                durationView.setVisibility(GONE);
            }
            if (currentTimeView != null) {
                currentTimeView.setVisibility(GONE);
            }
        }
    }

    public void setPlayerControl(PlayerControl playerControl) {
        this.playerControl = playerControl;
        if (seekBar != null) {
            // Sets the per-mille scale that updateProgress and onProgressChanged both rely on.
            seekBar.setMax(1000);
        }
        // Starts the refresh loop; each call posts the task again.
        post(updateProgressTask);
    }

    // Internal methods
    private int updateProgress() {
        int position = playerControl.getCurrentPosition();
        int duration = playerControl.getDuration();
        if (duration > 0) {
            // Long math keeps 1000 × position from overflowing int: 30000 ms of 120000 ms gives
            // 250. When duration is zero or unknown, the bar is left where it was.
            long pos = 1000L * position / duration;
            if (seekBar != null) {
                seekBar.setProgress((int) pos);
            }
        }
        int percent = playerControl.getBufferPercentage();
        if (seekBar != null) {
            // Buffer percentage 0–100 is scaled to the 0–1000 bar, so 40 becomes 400.
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (durationView != null) {
            durationView.setText(formatTime(duration));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatTime(position));
        }

        return position;
    }

    private String formatTime(int timeMs) {
        // Truncates to whole seconds: 3725000 ms gives 1 h 2 min 5 s, shown as 1:02:05, while
        // 65000 ms shows as 01:05.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Seeks only on user drags, because updateProgress sets progress with fromUser false.
            // A duration of 120000 ms at progress 250 seeks to 30000 ms; the long cast avoids
            // overflow on long media.
            long position = (long) playerControl.getDuration() * progress / 1000L;
            playerControl.seekTo((int) position);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Refreshes the bar and labels as soon as a drag ends, without waiting for the next tick.
        updateProgress();
    }
}
