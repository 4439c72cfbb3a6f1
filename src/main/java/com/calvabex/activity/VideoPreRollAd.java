/*
 * Builds an IMA ad request whose display container plays through a PrerollAdPlayer and shows the
 * ad UI in the player's UI container, then asks an AdsLoader for ads. Control runs from the loader
 * to onAdsManagerLoaded, which initialises the manager, then to the LOADED event, which starts
 * playback. ALL_ADS_COMPLETED, an error or back all end in close, which destroys any manager and
 * finishes with the result code.
 */
package com.calvabex.activity;

import android.os.Bundle;
import android.util.Log;

import com.calvabex.ima.PrerollAdPlayer;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

/**
 * Plays the ad tag in the extra "preroll_ad_url" through IMA in a PrerollAdPlayer. It returns
 * RESULT_OK when the ad is over or fails, so the content plays, and
 * VideoViewer.RESULT_USER_CANCELLED when the user backs out.
 */
public class VideoPreRollAd extends MFActivity
		implements AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener
{
	private AdsManager mAdsManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PrerollAdPlayer player = new PrerollAdPlayer(this);
		setContentView(player);

		ImaSdkFactory factory = ImaSdkFactory.getInstance();
		AdDisplayContainer container = factory.createAdDisplayContainer();
		container.setPlayer(player);
		container.setAdContainer(player.getUiContainer());
		AdsRequest request = factory.createAdsRequest();
		request.setAdTagUrl(getIntent().getStringExtra("preroll_ad_url"));
		request.setAdDisplayContainer(container);

		AdsLoader loader = factory.createAdsLoader(this);
		// Errors raised before a manager exists reach onAdError through the loader; the manager
		// registers the same listener once it loads.
		loader.addAdErrorListener(this);
		loader.addAdsLoadedListener(this);
		loader.requestAds(request);
	}

	@Override
	public void onAdsManagerLoaded(AdsManagerLoadedEvent event)
	{
		mAdsManager = event.getAdsManager();
		mAdsManager.addAdErrorListener(this);
		mAdsManager.addAdEventListener(this);
		// init only prepares the ads; playback starts when the LOADED event arrives in onAdEvent.
		mAdsManager.init();
	}

	@Override
	public void onAdEvent(AdEvent event)
	{
		switch (event.getType())
		{
		case LOADED:
			mAdsManager.start();
			break;
		case ALL_ADS_COMPLETED:
			close(RESULT_OK);
			break;
		// Other ad events need no action here.
		default:
			break;
		}
	}

	@Override
	public void onAdError(AdErrorEvent event)
	{
		Log.e("VideoPreRollAd", "Ad Error: " + event.getError().getMessage());
		close(RESULT_OK);
	}

	@Override
	public void onBackPressed()
	{
		close(VideoViewer.RESULT_USER_CANCELLED);
	}

	private void close(int resultCode)
	{
		// The manager is still null when the activity closes before the ads load, for example on
		// back during the request or on a loader error. It is set to null afterwards so a second
		// close does not destroy it again.
		if (mAdsManager != null)
		{
			mAdsManager.destroy();
			mAdsManager = null;
		}
		setResult(resultCode);
		finish();
	}
}
