/*
 * Drives a PrerollAdPlayer as the IMA SDK's video ad player from request to completion. An ads
 * request names a test clip, and the loaded ads manager is started once it reports LOADED. The
 * test then checks that the player put the clip into a TrackingVideoView child and is playing it.
 * Firing that video's completion listener should carry IMA through COMPLETED to ALL_ADS_COMPLETED,
 * stop the video, run the player's completion callback and leave the UI container at full height.
 * The main looper is idled after the request and after completion so the SDK's posted callbacks
 * run before the asserts.
 */
package com.calvabex.ima;

import com.calvabex.DeviceVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PrerollAdPlayerTest {
	/**
	 * One URL is used three ways: it is handed to DeviceVideoView, used as the ad tag, and
	 * compared with the path the video view was given.
	 */
	private static final String AD = "https://ads.test/preroll.mp4";

	@Test
	public void playsAnAdThroughItsImaCallbacksToCompletion() {
		Context context = RuntimeEnvironment.getApplication();
		PrerollAdPlayer player = new PrerollAdPlayer(context);
		// A one-element array lets the lambda set the flag, since a lambda may only capture
		// effectively final locals.
		final boolean[] completed = {false};
		player.setCompletionCallback(() -> completed[0] = true);

		ImaSdkFactory factory = ImaSdkFactory.getInstance();
		AdDisplayContainer container = factory.createAdDisplayContainer();
		container.setPlayer(player);
		container.setAdContainer(player.getUiContainer());
		AdsRequest request = factory.createAdsRequest();
		request.setAdTagUrl(AD);
		request.setAdDisplayContainer(container);
		final List<AdEventType> events = new ArrayList<>();
		AdsLoader loader = factory.createAdsLoader(context);
		loader.addAdsLoadedListener(loaded -> {
			AdsManager manager = loaded.getAdsManager();
			manager.addAdEventListener(event -> {
				events.add(event.getType());
				// The manager is started only after it reports LOADED, which init below brings
				// about; the events list therefore begins with LOADED.
				if (event.getType() == AdEventType.LOADED) {
					manager.start();
				}
			});
			manager.init();
		});
		DeviceVideoView.serve(AD, 5000);
		loader.requestAds(request);
		shadowOf(Looper.getMainLooper()).idle();

		TrackingVideoView video = (TrackingVideoView) player.getChildAt(0);
		assertEquals(AD, shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		// Completion is simulated by calling the listener that the shadow captured from the video
		// view, with null for the MediaPlayer.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(AdEventType.LOADED, AdEventType.CONTENT_PAUSE_REQUESTED, AdEventType.STARTED,
				AdEventType.COMPLETED, AdEventType.CONTENT_RESUME_REQUESTED, AdEventType.ALL_ADS_COMPLETED), events);
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		assertTrue(completed[0]);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getUiContainer().getLayoutParams().height);
	}
}
