package com.calvabex.ima;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A VideoView that tells the IMA ad player callbacks when the ad starts playing, ends or fails, and
 * tells the complete callback when it has played to its end.
 */
public class TrackingVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public interface CompleteCallback {
		void onComplete();
	}

	private final List<VideoAdPlayerCallback> adCallbacks = new ArrayList<VideoAdPlayerCallback>(1);
	private CompleteCallback completeCallback;

	public TrackingVideoView(Context context) {
		super(context);
		setOnCompletionListener(this);
		setOnErrorListener(this);
	}

	public void setCompleteCallback(CompleteCallback callback) {
		completeCallback = callback;
	}

	public void addCallback(VideoAdPlayerCallback callback) {
		adCallbacks.add(callback);
	}

	public void removeCallback(VideoAdPlayerCallback callback) {
		adCallbacks.remove(callback);
	}

	/**
	 * VideoView calls start() again once prepared, so the callbacks are told only when it really plays.
	 */
	@Override
	public void start() {
		super.start();
		if (isPlaying()) {
			for (VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayerCallback>(adCallbacks)) {
				callback.onPlay();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		for (VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayerCallback>(adCallbacks)) {
			callback.onEnded();
		}
		if (completeCallback != null) {
			completeCallback.onComplete();
		}
	}

	/**
	 * The error is handled here, so VideoView shows no dialog of its own.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		for (VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayerCallback>(adCallbacks)) {
			callback.onError();
		}
		return true;
	}
}
