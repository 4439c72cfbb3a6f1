/*
 * Shows ads in Android activities: a banner through a DFP PublisherAdView inside the dfp_banner_ad
 * frame or through a local HTML page in the ad WebView, plus full-page ads paced by a story-view
 * counter. loadBannerAd picks the banner path from app preferences and posts the view work to the
 * UI thread, where getDfpBannerAdCode chooses the ad unit and loadDFPBannerAd sizes, places and
 * requests the banner. getDFPBannerAd builds the same kind of banner but returns it detached for
 * the caller to place. The static interstitialAd is shared state: loadVerveFullPageAd replaces it,
 * and showFullPageAdIfRequired shows it only if it has already loaded.
 */
package com.calvabex.ads;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.garrotor.advert.Category;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VWDFPCustomEventBanner_Android;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.StoryView;
import com.calvabex.analytics.Analytics;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

/**
 * Static helpers only; the one piece of state is the interstitialAd field.
 */
public class AdUtils {
	
	/**
	 * Does nothing when newsSection is null; the impression event is logged before any ad loads,
	 * even when the DFP unit later turns out empty and nothing is shown.
	 */
	public static void loadBannerAd(final MFFragmentActivity activity, final SectionHandler.NewsSection newsSection) {

		if (newsSection != null) {
			final ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs (activity);
			// On a tablet inside StoryView with useArticleAds false, the whole method is skipped,
			// impression event included.
			if (MFApp.isPhone() || !(activity instanceof StoryView) || appPrefs.useArticleAds()) {
				Analytics.onAdImpressionEvent("BannerAd", null);
				if (appPrefs.useDfpAds() ) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Orientation is read when the runnable runs, not when it is posted,
							// so the unit and size match the screen at that time.
							boolean isLandscape = (activity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE);
							String dfpBannerAdUnit = getDfpBannerAdCode (activity, newsSection, isLandscape);
							
							// With a null or empty unit nothing is loaded, and the views are left
							// exactly as they were.
							if (dfpBannerAdUnit != null && dfpBannerAdUnit.length() != 0) {
								loadDFPBannerAd(activity, dfpBannerAdUnit, isLandscape);
							}
						}
					});
				} else {
					// Read before posting so the runnable captures the unscaled value; it is
					// scaled only once the page finishes loading.
					final int bannerAdHeight = appPrefs.getBannerAdHeight();
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							try {
								// Hides the DFP frame so that only the WebView banner can show.
								activity.findViewById(R.id.dfp_banner_ad).setVisibility(View.GONE);
								final WebView wv = (WebView) activity
										.findViewById(R.id.ad);

								ViewGroup.LayoutParams lp = wv.getLayoutParams();
								// A positive height means an earlier call already set this WebView
								// up and its page reached full progress, so it is only reloaded
								// after 3000 ms instead of being configured again.
								if (lp.height > 0) {
									wv.postDelayed(new Runnable() {

										@Override
										public void run() {
											wv.reload();

										}
									}, 3000);
								} else {
									// Height 0 keeps the WebView collapsed until onProgressChanged
									// sizes it, so a half-loaded page is never visible.
									lp.height = 0;
									wv.setLayoutParams(lp);

									wv.setWebChromeClient(new WebChromeClient() {
									    @Override
									    public boolean 	onCreateWindow(WebView view,
									    		boolean dialog, boolean userGesture, Message resultMsg) {
									    	/* WebView that receives the new window; it isn't attached anywhere, and
									    	   the page it is sent to opens in the browser */
									        WebView newWebView = new WebView(view.getContext());
									        newWebView.setWebViewClient(openInBrowser());
									        // resultMsg.obj carries the transport; sending the
									        // message hands newWebView back to the system as the
									        // new window, and returning true reports that a window
									        // was created.
									        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
									        transport.setWebView(newWebView);
									        resultMsg.sendToTarget();
									        return true;
									    }
										@Override
										public void onProgressChanged(WebView webView, int newProgress) {
											super.onProgressChanged(webView,
													newProgress);
											// Only full progress resizes the view: width from
											// getBannerAdWidth and height from the captured
											// bannerAdHeight, both passed through
											// Utils.scalePixels.
											if (newProgress == 100) {

												int bannerAdWidth = Utils.scalePixels(activity,
														appPrefs.getBannerAdWidth());
												ViewGroup.LayoutParams lp = webView
														.getLayoutParams();
												lp.height = Utils.scalePixels(activity,
														bannerAdHeight);
												lp.width = bannerAdWidth;
												webView.setLayoutParams(lp);
											}
										}
									});

									wv.setOnTouchListener(new View.OnTouchListener() {

										@Override
										public boolean onTouch(View v,
												MotionEvent event) {
											// Move events are consumed so the ad can't be
											// scrolled; every other action returns false and still
											// reaches the WebView, so taps work.
											return (event.getAction() == MotionEvent.ACTION_MOVE);
										}
									});

									// With a banner height of 0 or less, settings and loading are
									// skipped and the WebView stays at height 0 with no page.
									if (bannerAdHeight > 0) {
										WebSettings webSettings = wv
												.getSettings();

										webSettings
												.setSavePassword(false);
										webSettings
												.setSaveFormData(false);
										webSettings
												.setJavaScriptEnabled(true);
										webSettings
												.setJavaScriptCanOpenWindowsAutomatically(true);
										webSettings
												.setSupportZoom(false);

										webSettings
												.setAppCacheEnabled(false);
										webSettings
												.setDatabaseEnabled(false);
										webSettings
												.setDomStorageEnabled(true);
										webSettings
												.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

										webSettings
												.setCacheMode(WebSettings.LOAD_DEFAULT);
										webSettings
												.setRenderPriority(WebSettings.RenderPriority.HIGH);
										// Together with setJavaScriptCanOpenWindowsAutomatically,
										// this lets a script's window.open reach onCreateWindow
										// above.
										webSettings
												.setSupportMultipleWindows(true);
										wv.setFocusable(false);

										wv.setBackgroundColor(Color.TRANSPARENT);
										wv.setAnimationCacheEnabled(false);
										wv.setDrawingCacheEnabled(false);

										String bannerAdHTMLPath = appPrefs
												.getBannerAdHTMLPath();
										if (bannerAdHTMLPath != null
												&& bannerAdHTMLPath.length() > 0) {
											wv.loadUrl("file://"
													+ bannerAdHTMLPath);
										}

									}
								}
							} catch (Exception e) {
								// Any failure, such as findViewById returning null for a missing
								// view, is only printed and leaves the banner area as it was.
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Tablet article views look up a unit per section and orientation in SectionTable, falling
	 * back to the app-wide article unit; every other case uses the section's mDfpBannerAd whatever
	 * the orientation. The result can be null or empty.
	 */
	private static String getDfpBannerAdCode(Activity activity, SectionHandler.NewsSection newsSection, boolean isLandscape) {
		String dfpBannerAdUnit = null;

		if (activity instanceof StoryView && !MFApp.isPhone()) {

			dfpBannerAdUnit = new SectionTable().getArticleBannerAd(newsSection.mSectionId, isLandscape);
			if (TextUtils.isEmpty(dfpBannerAdUnit)) {
				dfpBannerAdUnit = new ConfigPrefs.AppPrefs(activity).getArticleBannerAd(isLandscape);
			}
		}
		else {
			dfpBannerAdUnit = newsSection.mDfpBannerAd;
		}

		return dfpBannerAdUnit;
	}

	/**
	 * Must run on the UI thread, since it changes views; loadBannerAd calls it from a
	 * runOnUiThread runnable.
	 */
	private static void loadDFPBannerAd(Activity activity, String dfpBannerAdUnit, boolean isLandscape) {

		Log.w("", "ad code: " + dfpBannerAdUnit);
		try {
			
			activity.findViewById(R.id.ad).setVisibility(View.GONE);
			FrameLayout layout = (FrameLayout) activity.findViewById(R.id.dfp_banner_ad);
			layout.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = layout.getLayoutParams();

			PublisherAdView adView = new PublisherAdView(activity);
			adView.setAdUnitId (dfpBannerAdUnit);

			// Phones, and tablets showing an article in landscape, get the standard 320x50 banner
			// with a frame height of scalePixels(50).
			if (MFApp.isPhone() || ((activity instanceof StoryView) && isLandscape) ) {
				lp.height = Utils.scalePixels(activity, 50);
				adView.setAdSizes(AdSize.BANNER);
			}
			else if (MFApp.is7InchTab()) {
				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				Utils.log("Density: " + dm.density + " - ht: " + dm.heightPixels + " wd: " + dm.widthPixels);
				
				// Checks that the screen is at least 600 dp wide; for example, at density 1.5 the
				// width must reach 900 px, so 1280 px gets 600x60 while 800 px falls back to
				// 320x50.
				boolean is7inchDevice = ((600.f * dm.density) <= dm.widthPixels);
				if (is7inchDevice) {
					lp.height = Utils.scalePixels(activity, 60);
					adView.setAdSizes(new AdSize(600, 60));
				}
				else {
					Utils.log("Using phone banner ad. 900x90 doesn't fit here");
					lp.height = Utils.scalePixels(activity, 50);			
					adView.setAdSizes(AdSize.BANNER);
				}
				
			}
			else {
				// Larger tablets get a 728x90 ad with a frame height of scalePixels(90).
				lp.height = Utils.scalePixels(activity, 90);
				adView.setAdSizes(new AdSize(728, 90));
			}
			// The frame height matches the chosen ad height, so the layout reserves exactly the
			// banner's space.
			layout.setLayoutParams(lp);
			// A banner loaded earlier in this activity is destroyed before the new one replaces it.
			if (layout.getChildAt(0) instanceof PublisherAdView)
				((PublisherAdView) layout.getChildAt(0)).destroy();
			// After this the frame holds only the new ad view, which is what lets the next call
			// find its predecessor at child 0.
			layout.removeAllViews();
			layout.addView(adView);			

			// These extras, with sub true when the user is logged in or subscribed to free
			// content, are only sent when the partner keyword is empty; otherwise DFPExtras with
			// the keyword and the news category go to the custom event banner instead.
			Bundle bundle = new Bundle();
			bundle.putString("app", "true");
			bundle.putString("pos", "1");
			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(activity);
			bundle.putBoolean("sub", (userPrefs.isLoggedIn() || userPrefs.isSubscribedToFreeContent()));
			
			
			PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
			String me_partner_keyword = activity.getResources().getString(R.string.my_partner_keyword);
			if (TextUtils.isEmpty(me_partner_keyword))
				adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
			else {
				DFPExtras dfpExtras = new DFPExtras();
				dfpExtras.setPartnerKeyword(me_partner_keyword);
				dfpExtras.setCategory(Category.NEWS_AND_INFORMATION);
				adRequestBuilder.addCustomEventExtrasBundle(VWDFPCustomEventBanner_Android.class, dfpExtras.toBundle());
			}

			// Uses the current location if LocationHelper has one, else the last known one; with
			// neither, the request carries no location.
			Location loc = LocationHelper.getLocation();
			if (loc == null)
				loc = LocationHelper.getLastKnownLocation(activity);
			if (loc != null) {
				adRequestBuilder.setLocation(loc);
			}

			PublisherAdRequest request = adRequestBuilder.build();
			adView.loadAd(request);

			// Returns false so touches still reach the ad; it is called for each MotionEvent, so
			// one tap can log more than one event.
			adView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
					return false;
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the same unit, size and request as loadDFPBannerAd but leaves the activity's layout
	 * untouched and returns the view for the caller to add. If a step throws, the view is still
	 * returned, configured only up to that step.
	 */
	public static PublisherAdView getDFPBannerAd(final Activity activity, final SectionHandler.NewsSection newsSection) {
		final PublisherAdView adView = new PublisherAdView(activity);
			
		try {	
			boolean isLandscape = (activity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE);
			String dfpBannerAdUnit = getDfpBannerAdCode (activity, newsSection, isLandscape);
			adView.setAdUnitId (dfpBannerAdUnit);

			if (MFApp.isPhone() || ((activity instanceof StoryView) && isLandscape) ) {
					adView.setAdSizes(AdSize.BANNER);
			}
			else if (MFApp.is7InchTab()) {
				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				Utils.log("Density: " + dm.density + " - ht: " + dm.heightPixels + " wd: " + dm.widthPixels);

				boolean is7inchDevice = ((600.f * dm.density) <= dm.widthPixels);
				if (is7inchDevice) {
					adView.setAdSizes(new AdSize(600, 60));
				}
				else {
					Utils.log("Using phone banner ad. 900x90 doesn't fit here");
					adView.setAdSizes(AdSize.BANNER);
				}
				
			}
			else {
				adView.setAdSizes(new AdSize(728, 90));
			}

			
			Bundle bundle = new Bundle();
			bundle.putString("app", "true");
			bundle.putString("pos", "1");
			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(activity);
			bundle.putBoolean("sub", (userPrefs.isLoggedIn() || userPrefs.isSubscribedToFreeContent()));
			
			final PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
			final String me_partner_keyword = activity.getResources().getString(R.string.my_partner_keyword);
			if (TextUtils.isEmpty(me_partner_keyword))
				adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
			else {
				DFPExtras dfpExtras = new DFPExtras();
				dfpExtras.setPartnerKeyword(me_partner_keyword);
				dfpExtras.setCategory(Category.NEWS_AND_INFORMATION);
				adRequestBuilder.addCustomEventExtrasBundle(VWDFPCustomEventBanner_Android.class, dfpExtras.toBundle());
			}
			
			Location loc = LocationHelper.getLocation();
			if (loc == null)
				loc = LocationHelper.getLastKnownLocation(activity);
			if (loc != null) {
				adRequestBuilder.setLocation(loc);

			}
			
			PublisherAdRequest request = adRequestBuilder.build();
			adView.loadAd(request);
			// The built request is kept as the view's tag, so a caller can read it back with
			// getTag.
			adView.setTag(request);
			adView.setOnTouchListener (new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
					return false;
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return adView;
	}

	/**
	 * Null until loadVerveFullPageAd first runs; each load replaces it, and
	 * showFullPageAdIfRequired only shows it once isLoaded is true.
	 */
	public static PublisherInterstitialAd interstitialAd = null;

	/**
	 * Only logs the ad's lifecycle; it neither reloads the ad nor changes any state.
	 */
	private static class InterstitialAdListener extends AdListener {
		private static final String TAG = "DfpInterstitial";

		@Override
		public void onAdLoaded() {
			Log.d(TAG, "onAdLoaded");
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
			Log.d(TAG, message);
		}

		@Override
		public void onAdOpened() {
			Log.d(TAG, "onAdOpened");
		}

		@Override
		public void onAdClosed() {
			Log.d(TAG, "onAdClosed");
		}

		@Override
		public void onAdLeftApplication() {
			Log.d(TAG, "onAdLeftApplication");
		}

		/**
		 * Maps the four known request error codes to text; any other code yields "Unknown error".
		 */
		private String getErrorReason(int errorCode) {
			String errorReason;
			switch(errorCode) {
				case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR:
					errorReason = "Internal error";
					break;
				case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST:
					errorReason = "Invalid request";
					break;
				case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR:
					errorReason = "Network Error";
					break;
				case PublisherAdRequest.ERROR_CODE_NO_FILL:
					errorReason = "No fill";
					break;
				default:
					errorReason = "Unknown error";
					break;
			}
			return errorReason;
		}
	}

	/**
	 * Counts story views in user preferences and shows a full-page ad every getPhotosPerAd views;
	 * a value of 0 or less turns this off and leaves the stored count untouched.
	 */
	public static void showFullPageAdIfRequired(final Activity activity, final SectionHandler.NewsSection newsSection) {
		try {
			if (newsSection != null) {
				// With DFP on, both orientation ad units must be present; if either is empty
				// nothing is counted or shown.
				ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs (activity);
				if (!appPrefs.useDfpAds() || (!TextUtils.isEmpty(newsSection.mDfpFullPageAdLandscape) 
						&& !TextUtils.isEmpty(newsSection.mDfpFullPageAdPortrait))) {

					int storiesPerAd = appPrefs.getPhotosPerAd();
					if (storiesPerAd > 0) {
						ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(activity);
						int viewCount = prefs.getStoryViewCount();
						// With storiesPerAd 3, stored counts 0 and 1 become 1 and 2 and are saved;
						// a stored 2 becomes 3, which reaches the limit, so an ad is shown and 0
						// is saved.
						if (++viewCount >= storiesPerAd) {
							viewCount = 0;

							String me_partner_keyword = activity.getResources().getString(R.string.my_partner_keyword);
							// With a partner keyword, a loaded interstitial is shown at once;
							// otherwise, as in the no-keyword branch, the FullPageAd activity
							// starts 500 ms later with both orientation units. With DFP off, those
							// units may be empty.
							if (!TextUtils.isEmpty(me_partner_keyword)) {
								if (interstitialAd != null && interstitialAd.isLoaded()) {
									interstitialAd.show();
								}
								else {
									Log.w("VerveInterstitial", "Ad was not ready.");

									// new Handler() binds to the calling thread's Looper; on a
									// thread without one it throws, the catch prints it, and the
									// reset count is not saved.
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											Intent intent = new Intent(activity, FullPageAd.class);
											intent.putExtra("AdCodeLandscape", newsSection.mDfpFullPageAdLandscape);
											intent.putExtra("AdCodePortrait", newsSection.mDfpFullPageAdPortrait);
											activity.startActivity(intent);
										}
									}, 500);
								}
							}
							else {
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										Intent intent = new Intent(activity, FullPageAd.class);
										intent.putExtra("AdCodeLandscape", newsSection.mDfpFullPageAdLandscape);
										intent.putExtra("AdCodePortrait", newsSection.mDfpFullPageAdPortrait);
										activity.startActivity(intent);
									}
								}, 500);
							}
						}
						// Saved on every counted view, whether or not an ad was shown in this
						// call.
						prefs.setStoryViewCount(viewCount);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Unlike the banner paths, this always adds the DFP custom-event extras, even when the partner
	 * keyword is empty, and never adds the AdMob bundle.
	 */
	public static PublisherAdRequest buildRequest(Activity activity) {
		PublisherAdRequest.Builder b = new PublisherAdRequest.Builder();

		DFPExtras dfpExtras = new DFPExtras();
		dfpExtras.setPartnerKeyword(activity.getResources().getString(R.string.my_partner_keyword));
		dfpExtras.setCategory(Category.NEWS_AND_INFORMATION);
		b.addCustomEventExtrasBundle(VWDFPCustomEventBanner_Android.class, dfpExtras.toBundle());

		Location loc = LocationHelper.getLocation();
		if (loc == null)
			loc = LocationHelper.getLastKnownLocation(activity);
		if (loc != null) {
			b.setLocation(loc);
		}
		return b.build();
	}


	/**
	 * Needs both orientation units, and picks one by the orientation at load time. Each call drops
	 * the previous interstitial for a new one, so it must run before showFullPageAdIfRequired for
	 * a preloaded ad to be shown.
	 */
	public static void loadVerveFullPageAd(Activity activity, SectionHandler.NewsSection newsSection){
		if (newsSection != null) {
			if (!TextUtils.isEmpty(newsSection.mDfpFullPageAdLandscape)
					&& !TextUtils.isEmpty(newsSection.mDfpFullPageAdPortrait)) {
				interstitialAd = new PublisherInterstitialAd(activity);
				if (activity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
					interstitialAd.setAdUnitId(newsSection.mDfpFullPageAdLandscape);
				} else {
					interstitialAd.setAdUnitId(newsSection.mDfpFullPageAdPortrait);
				}

				InterstitialAdListener adListener = new InterstitialAdListener();
				interstitialAd.setAdListener(adListener);
				interstitialAd.loadAd(buildRequest(activity));
			}
		}
	}

	/**
	 * For the WebView that receives a script ad's new window: the page the ad sends it to opens in
	 * the browser, as the ad's click-through.
	 */
	static WebViewClient openInBrowser() {
		// Returning true stops the new WebView from loading the URL itself; an ACTION_VIEW intent
		// sends the URL to another app instead, and if that fails, for example with no app to
		// handle it, the error is printed and true is still returned.
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		};
	}

	/**
	 * Takes one ad code and returns a string for it.
	 */
	public interface AdCodeProcessor {
		public String execute(String adCode);
	}
}
