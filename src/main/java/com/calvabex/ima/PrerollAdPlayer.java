/*
 * Adapts a TrackingVideoView to the IMA VideoAdPlayer interface so the ads SDK can load, play,
 * pause and poll a preroll. A full-size FrameLayout laid over the video holds the SDK's ad
 * controls. Every constructor runs init, so both child views exist before any other method is
 * called. Pause and resume share currentPosition, and ad player callbacks are handed straight to
 * the video view.
 */
package com.calvabex.ima;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

public class PrerollAdPlayer extends RelativeLayout implements VideoAdPlayer {

	private TrackingVideoView video;
	private FrameLayout adUiContainer;
	private int currentPosition = 0;
	
	public PrerollAdPlayer(Context context) {
		super(context);
		init();
	}
	
	public PrerollAdPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PrerollAdPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		RelativeLayout.LayoutParams videoLayouyParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		videoLayouyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		videoLayouyParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				
		video = new TrackingVideoView(getContext());
		addView(video, videoLayouyParams);
		
		adUiContainer = new FrameLayout(getContext()); 
		// Added after the video so that it is drawn above it.
		addView(adUiContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
	}

	public ViewGroup getUiContainer() {
		return adUiContainer;
	}

	public void setCompletionCallback(TrackingVideoView.CompleteCallback callback) {
		video.setCompleteCallback(callback);
	}

	public void play() {
		video.start();
	}
	
	@Override
	public void playAd() {
		video.start();
	}

	@Override
	public void stopAd() {
		video.stopPlayback();
	}

	@Override
	public void loadAd(String url) {
		video.setVideoPath(url);
	}

	@Override
	public void pauseAd() {
		// Saves the position before pausing so resumeAd can seek back to it; it stays 0 if resume
		// comes without an earlier pause.
		currentPosition = video.getCurrentPosition();
		video.pause();
	}

	@Override
	public void resumeAd() {
		video.seekTo(currentPosition);
		video.start();
	}
	
	@Override
	public void addCallback(VideoAdPlayerCallback callback) {
		video.addCallback(callback);
	}

	@Override
	public void removeCallback(VideoAdPlayerCallback callback) {
		video.removeCallback(callback);
	}
	
	@Override
	public VideoProgressUpdate getAdProgress() {
		int durationMs = video.getDuration();
		VideoProgressUpdate vpu = null;
		// A duration of zero or less means the media is not prepared yet, so the SDK gets
		// VIDEO_TIME_NOT_READY rather than a progress with no length.
		if (durationMs <= 0) {
			vpu = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		} else {
			vpu = new VideoProgressUpdate(video.getCurrentPosition(), durationMs);
			Log.i("PLAYER", vpu.toString());
		}
		return vpu;
	}

}
