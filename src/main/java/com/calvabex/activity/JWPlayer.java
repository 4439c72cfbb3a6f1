/*
 * Hosts a JWVrVideoView as the whole screen and passes each activity lifecycle step on to it, so
 * the view pauses, resumes and is released along with the activity. The view's own back control is
 * routed into onBackPressed, so it unwinds in the same order as the system back button.
 */
package com.calvabex.activity;

import android.os.Bundle;

import com.longtailvideo.jwplayer.vr.JWVrVideoView;

/**
 * Plays a 360 video (extra "360video_url", titled by extra "title") in a JWVrVideoView. Back
 * leaves VR mode first, then fullscreen, then the screen.
 */
public class JWPlayer extends MFActivity implements JWVrVideoView.EventListener
{
	/**
	 * Created in onCreate; every lifecycle override below uses it without a null check.
	 */
	private JWVrVideoView mVideoView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));

		mVideoView = new JWVrVideoView(this);
		setContentView(mVideoView);
		mVideoView.setEventListener(this);
		mVideoView.load(getIntent().getStringExtra("360video_url"), JWVrVideoView.STEREO_MODE_MONO, true);
	}

	@Override
	protected void onPause()
	{
		mVideoView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mVideoView.onResume();
	}

	@Override
	protected void onDestroy()
	{
		mVideoView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		if (mVideoView.isVRMode())
			mVideoView.toggleVRMode();
		else if (mVideoView.isFullscreen())
			mVideoView.toggleFullscreen(false);
		else
			super.onBackPressed();
	}

	/**
	 * Called by the view's back control; going through onBackPressed keeps one unwinding order.
	 */
	@Override
	public void onBackButton()
	{
		onBackPressed();
	}

	/**
	 * The remaining listener callbacks are required by the interface and do nothing here.
	 */
	@Override
	public void onStateChanged(int state, int oldState)
	{
	}

	@Override
	public void onVRModeToggled(boolean vrMode)
	{
	}

	@Override
	public void onFullscreenToggled()
	{
	}

	@Override
	public void onCardboardTrigger()
	{
	}
}
