package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Play/pause and seek for the video playing on the cast device. It returns RESULT_OK with
 * "seekbar_progress": 100 once the cast video has finished, otherwise the remote position in ms
 * (0 when there is none), stopping the remote playback when the user backs out.
 */
public class ExpandedControlsActivity extends MFActivity implements SeekBar.OnSeekBarChangeListener
{
	private final Handler mHandler = new Handler();
	private RemoteMediaClient mClient;
	private ImageButton mPlayPause;
	private SeekBar mSeekBar;

	private final Runnable mUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			update();
			if (!isFinishing())
				mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
		mClient = session == null ? null : session.getRemoteMediaClient();
		if (mClient == null)
		{
			close(0);
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		mPlayPause = new ImageButton(this);
		mPlayPause.setOnClickListener(v -> mClient.togglePlayback());
		layout.addView(mPlayPause);
		mSeekBar = new SeekBar(this);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mClient != null)
			mHandler.post(mUpdater);
	}

	@Override
	protected void onPause()
	{
		mHandler.removeCallbacks(mUpdater);
		super.onPause();
	}

	private void update()
	{
		if (mClient.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
		{
			close(100);
			return;
		}
		mPlayPause.setImageResource(mClient.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		// The thumb is left alone while the user drags it.
		if (!mSeekBar.isPressed())
		{
			mSeekBar.setMax((int) mClient.getStreamDuration());
			mSeekBar.setProgress((int) mClient.getApproximateStreamPosition());
		}
	}

	@Override
	public void onBackPressed()
	{
		// Playback goes on locally from the remote position, so the receiver stops first.
		int position = (int) mClient.getApproximateStreamPosition();
		mClient.stop();
		close(position);
	}

	private void close(int progress)
	{
		setResult(RESULT_OK, new Intent().putExtra("seekbar_progress", progress));
		finish();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		mClient.seek(seekBar.getProgress());
	}
}
