/*
 * Checks where ads appear on the front list, on story pages and on the full-page ad screen,
 * running the app under Robolectric against the local content server. setUp starts the server and
 * clears static ad state that outlives a test: the preloaded interstitial, the interstitial fill
 * count, and the BaseAdView and AdLoader fill queues. tearDown drops any reply a test set through
 * serveConfigWith. The helpers open the front, find and tap its first story cell, and turn story
 * pages while reporting any full-page ad screen started. Two Resources shadows change a single
 * integer resource each, to set the ad frequency or place a second native slot in the first row.
 */
package com.calvabex.ads;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.FrontScreen;
import com.calvabex.activity.Screens;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewTest;
import com.calvabex.mflib_common.R;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;
import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {
	/**
	 * The banner and full-page ad unit IDs the example publication is expected to give. Assertions
	 * compare getAdUnitId against these.
	 */
	private static final String BANNER = "/6499/courier/banner", FULL_PAGE = "/6499/courier/fullpage";
	/**
	 * Kept so tearDown can clear the replies that this test's serveConfigWith calls put on the
	 * server.
	 */
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		server = ContentServer.start();
		// The interstitial is held in a static field, so one preloaded by an earlier test would
		// otherwise still count as loaded here.
		AdUtils.interstitialAd = null;
		PublisherInterstitialAd.fills = 0;
		BaseAdView.FILLS.clear();
		AdLoader.FILLS.clear();
	}

	@After
	public void tearDown() {
		// Removes any publication override a test made, so the next test is served the example
		// file again.
		server.replies.clear();
	}

	/** Serves the example publication with one config value changed. */
	private void serveConfigWith(String key, Object value) throws Exception {
		// Reads the example publication from disk, changes one key under response.config, and
		// serves the result at /publication/1. For example, serveConfigWith("dfp_ads", 0) serves
		// the same config with that flag set to 0.
		JSONObject pub = new JSONObject(new String(Files.readAllBytes(new File("stubs/publication/publication/1.json").toPath()), StandardCharsets.UTF_8));
		pub.getJSONObject("response").getJSONObject("config").put(key, value);
		server.replies.put("/publication/1", pub.toString());
	}

	private static SectionFront front() throws Exception {
		// follow waits up to 30 s for the launch screen to start the front, then returns it as a
		// SectionFront.
		SectionFront front = AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		ListView list = front.findViewById(android.R.id.list);
		// The list fills asynchronously, so this waits until it holds more than one child view
		// before any test inspects rows.
		AppRunner.runUntil(() -> list.getChildCount() > 1, 20000);
		return front;
	}

	/** Taps the front's first story. */
	private static StoryView openStory() throws Exception {
		SectionFront front = front();
		// A one-element array lets the runUntil lambda store the cell it finds, because a lambda
		// can only capture effectively final locals.
		View[] cell = new View[1];
		AppRunner.runUntil(() -> (cell[0] = storyCell(front.findViewById(android.R.id.list))) != null, 20000);
		cell[0].performClick();
		return AppRunner.follow(front, 10000);
	}

	/** The first row cell of a story on the front. */
	public static View storyCell(View v) {
		// A cell matches when its Integer tag indexes a SectionFront.mContentList item of type
		// "story". Any other view falls through to a depth-first search of its children, which
		// returns the first match in child order, or null.
		if (v.getTag() instanceof Integer && "story".equals(SectionFront.mContentList.get((Integer) v.getTag()).getType())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View cell = storyCell(((ViewGroup) v).getChildAt(i));
			if (cell != null) {
				return cell;
			}
		}
		return null;
	}

	/** Turns to the next story and lets half a second pass; returns the full-page ad it started, if any. */
	private static Intent nextPage(StoryView story) {
		ViewPager pager = story.findViewById(R.id.pager);
		// Advancing the pager by one is one more story view. The second of idle main-looper time
		// lets posted work, such as starting a full-page ad, run.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Drains every activity the story started and returns the first one whose component is
		// FullPageAd, skipping other screens. Null means this turn started no full-page ad.
		for (Intent next; (next = shadowOf(story).getNextStartedActivity()) != null; ) {
			if (FullPageAd.class.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void storyBannerIsTheSectionsDfpUnitAndANewPageReplacesIt() throws Exception {
		StoryView story = openStory();
		FrameLayout banner = story.findViewById(R.id.dfp_banner_ad);
		assertEquals(1, banner.getChildCount());
		PublisherAdView ad = (PublisherAdView) banner.getChildAt(0);
		assertEquals(BANNER, ad.getAdUnitId());
		// 50 is the phone banner height; the tablet test expects 90 for the same unit.
		assertEquals(50, banner.getLayoutParams().height);
		// With the DFP banner in place, the WebView ad slot must stay hidden.
		assertEquals(View.GONE, story.findViewById(R.id.ad).getVisibility());

		nextPage(story);
		assertEquals(1, banner.getChildCount());
		assertNotSame(ad, banner.getChildAt(0));
		assertTrue("the replaced banner is destroyed", ad.isDestroyed());
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void withoutABannerScriptAStoryOfAnInlineAdSectionHasNoAdBlock() throws Exception {
		serveConfigWith("common_cat_banner_adcode", "");
		SectionFront front = front();
		// News places inline ads every third paragraph.
		FrontScreen.openSection(front, "News");
		Screens.tapRow(front, "Harbour bridge reopens after repairs");
		StoryView story = AppRunner.start(Screens.started(front, StoryView.class, 10000));
		assertTrue(AppRunner.runUntil(() -> StoryViewTest.html(story) != null, 10000));
		String html = StoryViewTest.html(story);
		assertTrue(html, html.contains("The city says the work came in under budget."));
		// The story text is present, but the html contains no width:90% block, the marker this
		// test uses for an inline ad block.
		assertFalse(html, html.contains("width:90%"));
	}

	@Test
	@Config(qualifiers = "h2000dp", shadows = AdFrequency3.class)
	public void aGalleryListsBannersReloadWhenTheFrontComesBack() throws Exception {
		SectionFront front = front();
		FrontScreen.openSection(front, "Photos");
		// A fill is queued before the pause and resume. An empty queue afterwards shows that the
		// resumed front requested its banners again and took it.
		BaseAdView.FILLS.add(new View(front));
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(front);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(front);
		assertTrue(BaseAdView.FILLS.isEmpty());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp")
	public void tabletFrontBannerIsLeaderboardSized() throws Exception {
		FrameLayout banner = front().findViewById(R.id.dfp_banner_ad);
		assertEquals(BANNER, ((PublisherAdView) banner.getChildAt(0)).getAdUnitId());
		assertEquals(90, banner.getLayoutParams().height);
	}

	@Test
	public void withoutDfpTheFrontBannerLoadsTheConfigsAdCode() throws Exception {
		serveConfigWith("dfp_ads", 0);
		SectionFront front = front();
		assertEquals(View.GONE, front.findViewById(R.id.dfp_banner_ad).getVisibility());
		String url = shadowOf((WebView) front.findViewById(R.id.ad)).getLastLoadedUrl();
		assertEquals("<div style='height:50px;background:#eee;text-align:center'>Advertisement</div>",
				new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	@Config(qualifiers = "w360dp-h3000dp", shadows = AdFrequency3.class)
	public void listHasABannerRowEveryThirdRowFromTheThirdAndANativeAdInTheFourth() throws Exception {
		// Queued before the front opens, so the list's first native ad request receives this ad.
		AdLoader.FILLS.add(new NativeContentAd("Sponsored: winter tyres", Collections.singletonList(new NativeAd.Image(new ColorDrawable(0xFF00FF00)))));
		ListView list = front().findViewById(android.R.id.list);
		// The tall h3000dp screen lets every row lay out at once; this waits until the last row is
		// visible.
		AppRunner.runUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1, 10000);
		List<Integer> bannerRows = new ArrayList<>();
		int nativeRow = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Header rows are subtracted so positions count content rows from 0, the numbering the
			// expected pattern below uses.
			int position = list.getPositionForView(row) - list.getHeaderViewsCount();
			FrameLayout banner = row.findViewById(R.id.dfp_banner_ad_layout);
			if (banner != null && banner.getVisibility() == View.VISIBLE) {
				assertEquals(BANNER, ((PublisherAdView) banner.getChildAt(0)).getAdUnitId());
				bannerRows.add(position);
			}
			FrameLayout nativeAd = row.findViewById(R.id.native_ad_container);
			if (nativeAd != null && nativeAd.getVisibility() == View.VISIBLE) {
				assertEquals("Sponsored: winter tyres", ((TextView) nativeAd.findViewById(R.id.title)).getText().toString());
				nativeRow = position;
			}
		}
		List<Integer> everyThirdFromTheThird = new ArrayList<>();
		// Builds the expected banner positions 2, 5, 8, and so on up to the last visible row,
		// keeping only those at or after the first visible row. With adFrequency 3 and visible
		// rows 0 to 9, this gives [2, 5, 8].
		for (int p = 2; p <= list.getLastVisiblePosition() - list.getHeaderViewsCount(); p += 3) {
			if (p >= list.getFirstVisiblePosition() - list.getHeaderViewsCount()) everyThirdFromTheThird.add(p);
		}
		// At least two banners are required so the three-row spacing is actually exercised.
		assertTrue(bannerRows.size() >= 2);
		assertEquals(everyThirdFromTheThird, bannerRows);
		// Position 3 is the fourth content row, where the native ad must appear.
		assertEquals(3, nativeRow);
	}

	@Test
	public void everyFourthViewShowsTheDfpFullPageAdThenTheCountStartsAgain() throws Exception {
		StoryView story = openStory();
		// The opened story is the first view, so the second and third views start nothing and the
		// third turn, the fourth view, starts the full-page ad.
		assertNull(nextPage(story));
		assertNull(nextPage(story));
		Intent ad = nextPage(story);
		assertNotNull(ad);
		FullPageAd fullPage = AppRunner.start(ad);
		FrameLayout frame = fullPage.findViewById(R.id.dfp_fullpage);
		AdView unit = (AdView) frame.getChildAt(0);
		assertEquals(FULL_PAGE, unit.getAdUnitId());
		// Turned, the page shows a new ad unit and destroys the first.
		fullPage.onConfigurationChanged(fullPage.getResources().getConfiguration());
		assertNotSame(unit, ((FrameLayout) fullPage.findViewById(R.id.dfp_fullpage)).getChildAt(0));
		assertTrue(unit.isDestroyed());
		// After the ad the count starts again, so the next turn starts no full-page ad.
		assertNull(nextPage(story));
	}

	@Test
	public void withoutDfpEveryFourthViewShowsTheAdScriptPage() throws Exception {
		serveConfigWith("dfp_ads", 0);
		StoryView story = openStory();
		nextPage(story);
		nextPage(story);
		FullPageAd fullPage = AppRunner.start(nextPage(story));
		WebView page = fullPage.findViewById(R.id.advt);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file://") && url.endsWith("fullPageAd.html"));

		// A tap on the ad opens its click-through in a new window: the target opens in the browser.
		WebView.WebViewTransport transport = page.new WebViewTransport();
		Message window = Message.obtain(new Handler(Looper.getMainLooper()));
		window.obj = transport;
		assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, window));
		WebView target = transport.getWebView();
		// True means the target's client handled the URL itself; the ACTION_VIEW intent checked
		// next shows it was sent to the browser.
		assertTrue(shadowOf(target).getWebViewClient().shouldOverrideUrlLoading(target, "https://localhost:8443/pages/help.html"));
		Intent browse = shadowOf(fullPage).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://localhost:8443/pages/help.html", browse.getDataString());
	}

	@Test
	public void withThePartnerKeywordAStoryPreloadsTheInterstitialShownAtTheFourthView() throws Exception {
		// One interstitial fill is made available so that the story's preload succeeds.
		PublisherInterstitialAd.fills = 1;
		StoryView story = openStory();
		assertTrue(AdUtils.interstitialAd.isLoaded());
		assertEquals(FULL_PAGE, AdUtils.interstitialAd.getAdUnitId());
		nextPage(story);
		nextPage(story);
		// At the fourth view the loaded interstitial is shown instead of a full-page ad screen, so
		// no FullPageAd starts and the interstitial is no longer loaded afterwards.
		assertNull(nextPage(story));
		assertFalse(AdUtils.interstitialAd.isLoaded());
	}

	@Test
	@Config(qualifiers = "h2000dp", shadows = SecondNativeAdInTheFirstRow.class)
	public void aNativeAdSlotInTheFirstRowIsFilledOnTheTimelineAndInASection() throws Exception {
		AdLoader.FILLS.add(new NativeContentAd("Sponsored: winter tyres", Collections.singletonList(new NativeAd.Image(new ColorDrawable(0xFF00FF00)))));
		SectionFront front = front();
		// An empty queue shows that the timeline's first-row slot requested and took the first ad.
		// The second ad is then consumed only if the section's list also requests one.
		assertTrue("timeline", AppRunner.runUntil(AdLoader.FILLS::isEmpty, 5000));
		AdLoader.FILLS.add(new NativeContentAd("Sponsored: snow chains", Collections.singletonList(new NativeAd.Image(new ColorDrawable(0xFF0000FF)))));
		FrontScreen.openSection(front, "News");
		assertTrue("section", AppRunner.runUntil(AdLoader.FILLS::isEmpty, 5000));
	}

	/** The app built with its second native ad slot in the first row. */
	@Implements(Resources.class)
	public static class SecondNativeAdInTheFirstRow extends ShadowResources {
		@RealObject
		private Resources real;

		@Implementation
		protected int getInteger(int id) {
			// Only nativeAd2 is changed, to 1. Every other id is read from the unshadowed
			// Resources through the reflector, because calling real.getInteger would come back
			// into this shadow.
			return id == R.integer.nativeAd2 ? 1 : reflector(AdFrequency3.ResourcesReflector.class, real).getInteger(id);
		}
	}

	/** The app built with adFrequency 3. */
	@Implements(Resources.class)
	public static class AdFrequency3 extends ShadowResources {
		@RealObject
		private Resources real;

		@Implementation
		protected int getInteger(int id) {
			// Only adFrequency is changed, to 3; every other integer resource keeps its real
			// value.
			return id == R.integer.adFrequency ? 3 : reflector(ResourcesReflector.class, real).getInteger(id);
		}

		@ForType(Resources.class)
		interface ResourcesReflector {
			@Direct
			int getInteger(int id);
		}
	}
}
