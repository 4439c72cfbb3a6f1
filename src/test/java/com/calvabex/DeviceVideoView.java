/*
 * Shadows VideoView under Robolectric so that each opened URL gets its own MediaPlayer, whose
 * shadow prepares it asynchronously. Until the player reports it is prepared, start and seekTo are
 * kept as pending requests and applied in its prepared callback, and the position, duration and
 * seek queries report an unready player. Callbacks go to the listeners set on the view.
 */
package com.calvabex;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for VideoView (tests take it with @Config(shadows = DeviceVideoView.class)): a URL the run
 * has served with {@link #serve} plays through a MediaPlayer under Robolectric's media player shadow, whose clock the
 * main looper's idleFor moves on; any other URL fails as on a device. Frames are 640x360.
 */
@Implements(VideoView.class)
public class DeviceVideoView extends ShadowVideoView {
	/**
	 * The real view, used so a deferred start goes through start() again once prepared.
	 */
	@RealObject
	private VideoView view;
	private MediaPlayer player;
	/**
	 * Volatile because the queries below can be read on other threads than the one the prepared
	 * callback runs on.
	 */
	private volatile boolean prepared;
	private boolean playWhenPrepared;
	private int seekWhenPrepared;

	/** Registers a stream of the given length at the URL, as the device's media stack would find it. */
	public static void serve(String url, int durationMs) {
		// Registers the URL with the media player shadow, so setDataSource on it later succeeds
		// with this duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	@Implementation
	protected void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		open(uri.toString());
	}

	@Implementation
	protected void setVideoPath(String path) {
		super.setVideoPath(path);
		open(path);
	}

	/**
	 * Each new URL releases the previous player and its pending state before making a fresh one.
	 */
	private void open(String url) {
		release();
		player = new MediaPlayer() {
			@Override
			public int getVideoWidth() {
				return 640;
			}

			@Override
			public int getVideoHeight() {
				return 360;
			}
		};
		// Order matters: the view's listener sees the prepared player first, then a pending seek
		// is applied, then a pending start.
		player.setOnPreparedListener(mp -> {
			prepared = true;
			if (getOnPreparedListener() != null) {
				getOnPreparedListener().onPrepared(mp);
			}
			if (seekWhenPrepared > 0) {
				mp.seekTo(seekWhenPrepared);
			}
			if (playWhenPrepared) {
				view.start();
			}
		});
		player.setOnCompletionListener(mp -> {
			if (getOnCompletionListener() != null) {
				getOnCompletionListener().onCompletion(mp);
			}
		});
		// Reports the error as handled only when the view has a listener and that listener returns
		// true.
		player.setOnErrorListener((mp, what, extra) -> getOnErrorListener() != null && getOnErrorListener().onError(mp, what, extra));
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			// Any failure to set the source or start preparing, such as a URL never served,
			// reaches the listener as MEDIA_ERROR_UNKNOWN with extra 0.
			if (getOnErrorListener() != null) {
				getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	private void release() {
		prepared = playWhenPrepared = false;
		seekWhenPrepared = 0;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Implementation
	protected void start() {
		super.start();
		// Before preparation the start is only remembered; the prepared callback replays it.
		if (prepared) {
			player.start();
		} else {
			playWhenPrepared = true;
		}
	}

	@Implementation
	protected void pause() {
		super.pause();
		// Cancels a start still waiting for preparation, so pausing an unprepared view keeps it
		// from playing.
		playWhenPrepared = false;
		if (isPlaying()) {
			player.pause();
		}
	}

	@Implementation
	protected void stopPlayback() {
		super.stopPlayback();
		release();
	}

	@Implementation
	protected boolean isPlaying() {
		// Reads the field once, so a release on another thread between the null check and the call
		// cannot cause a NullPointerException.
		MediaPlayer p = player;
		return prepared && p != null && p.isPlaying();
	}

	@Implementation
	protected void seekTo(int msec) {
		super.seekTo(msec);
		if (prepared) {
			player.seekTo(msec);
		} else {
			// Only the last seek before preparation is kept; a pending seek to 0 is not replayed
			// because playback starts there anyway.
			seekWhenPrepared = msec;
		}
	}

	@Implementation
	protected int getCurrentPosition() {
		MediaPlayer p = player;
		return prepared && p != null ? p.getCurrentPosition() : 0;
	}

	@Implementation
	protected int getDuration() {
		MediaPlayer p = player;
		// Reports -1 until prepared and after stopPlayback.
		return prepared && p != null ? p.getDuration() : -1;
	}

	@Implementation
	protected boolean canSeekBackward() {
		return prepared;
	}

	@Implementation
	protected boolean canSeekForward() {
		return prepared;
	}
}
