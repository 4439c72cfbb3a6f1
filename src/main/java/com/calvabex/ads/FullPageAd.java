/*
 * Shows one full-screen advertisement and closes when the user taps the close button. Each time
 * the layout is built, in onCreate and again on every configuration change, loadFullPageAds picks
 * a source for the current orientation. When DFP ads are enabled, loadDFPFullPageAd loads the ad
 * unit passed in the intent extras into a Google Mobile Ads AdView. Otherwise showFullPageAd loads
 * a local script file into a WebView at a size taken from app preferences. Only one of the two
 * containers is left visible, and mAdView is the one piece of state kept between rebuilds.
 */
package com.calvabex.ads;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calvabex.activity.MFActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

public class FullPageAd extends MFActivity
{
    private String adCodeLandscape;
    private String adCodePortrait;
    private ConfigPrefs.AppPrefs appPrefs;
    /**
     * The ad unit's view, destroyed when a rebuilt layout replaces it or the activity goes.
     */
    private AdView mAdView;

    /**
     * The orientation ad codes and appPrefs must be set before loadFullPageAds runs, because it
     * reads all three.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appPrefs = new ConfigPrefs.AppPrefs(this);
        Intent intent = getIntent();
        adCodeLandscape = intent.getStringExtra("AdCodeLandscape");
        adCodePortrait = intent.getStringExtra("AdCodePortrait");
        setPortraitOnlyOnPhone();
        setContentView(R.layout.full_page_ad);
        ProgressBar busyView = (ProgressBar) findViewById(R.id.busy);
        UIUtils.setAppColor(busyView);
        Analytics.onAdImpressionEvent("FullPageAd", null);
        loadFullPageAds();
    }

    /**
     * The layout is inflated again here rather than letting the activity restart, so the busy
     * view, the ad and the close-button listener are all set up once more for the new orientation,
     * and a new impression is logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.full_page_ad);
        ProgressBar busyView = (ProgressBar) findViewById(R.id.busy);
        UIUtils.setAppColor(busyView);
        Analytics.onAdImpressionEvent("FullPageAd", null);
        loadFullPageAds();
    }

    @Override
    protected void onDestroy()
    {
        // The AdView is released before super.onDestroy so the ad does not outlive the activity.
        if (mAdView != null)
        {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Either path may end the activity before the close button is wired up. If the DFP code for
     * the current orientation is empty, nothing loads, but the activity stays open with the close
     * button active.
     */
    private void loadFullPageAds()
    {
        if (appPrefs.useDfpAds())
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if (!TextUtils.isEmpty(adCodeLandscape))
                {
                    loadDFPFullPageAd(adCodeLandscape, true);
                }
            }
            else
            {
                if (!TextUtils.isEmpty(adCodePortrait))
                {
                    loadDFPFullPageAd(adCodePortrait, false);
                }
            }
        }
        else
        {
            boolean isLandscpae = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            String fullPageAdScriptPath;
            int adHeight;
            int adWidth;

            if (isLandscpae)
            {
                fullPageAdScriptPath = appPrefs.getFullPageAdScriptPathLandscape();
                adHeight = appPrefs.getFullPageAdHeightLandscape();
                adWidth = appPrefs.getFullPageAdWidthLandscape();
            }
            else
            {
                fullPageAdScriptPath = appPrefs.getFullPageAdScriptPathPortrait();
                adHeight = appPrefs.getFullPageAdHeightPortrait();
                adWidth = appPrefs.getFullPageAdWidthPortrait();
            }

            // On tablets only a configured size of 700x700 is accepted. A 10-inch tablet keeps
            // 700x700, a 7-inch tablet shrinks it to 500x500, and any other size, for example
            // 600x600, closes the activity at once. Phones use the configured size unchanged.
            if (MFApp.is7InchTab() || MFApp.is10InchTab())
            {
                if ((adHeight == 700) && (adWidth == 700))
                {
                    if (MFApp.is7InchTab())
                    {
                        adHeight = 500;
                        adWidth = 500;
                    }
                }
                else
                {
                    finish();
                    return;
                }
            }

            // Without a script path there is nothing to show, so the activity closes instead of
            // showing an empty frame.
            if (TextUtils.isEmpty(fullPageAdScriptPath))
            {
                finish();
                return;
            }

            showFullPageAd(fullPageAdScriptPath, adHeight, adWidth);
        }

        // This is registered on every call, because a configuration change inflates a new close
        // button that has no listener.
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p_v)
            {
                finish();
            }
        });
    }

    /**
     * Sizes are fixed per device class: phones 320x480 portrait or 480x320 landscape, others
     * 500x800 or 800x500. Each call adds a new AdView to the container, and a layout rebuild
     * replaces the container along with it; the earlier AdView is destroyed.
     */
    private void loadDFPFullPageAd(final String dfpFullPageAdUnit, final boolean isLandscapeMode)
    {
        try
        {
            // The WebView container is hidden here, and showFullPageAd hides the DFP container, so
            // only the active ad source is on screen.
            findViewById(R.id.advt).setVisibility(View.GONE);

            FrameLayout layout = (FrameLayout) findViewById(R.id.dfp_fullpage);
            layout.setVisibility(View.VISIBLE);

            // The previous AdView is released before a new one is created so that only the current
            // ad keeps resources.
            if (mAdView != null)
            {
                mAdView.destroy();
            }
            AdView adView = new AdView(this);
            mAdView = adView;
            adView.setAdUnitId(dfpFullPageAdUnit);

            if (MFApp.isPhone())
            {
                if (isLandscapeMode)
                {
                    adView.setAdSize(new AdSize(480, 320));
                }
                else
                {
                    adView.setAdSize(new AdSize(320, 480));
                }
            }
            else
            {
                if (isLandscapeMode)
                {
                    adView.setAdSize(new AdSize(800, 500));
                }
                else
                {
                    adView.setAdSize(new AdSize(500, 800));
                }
            }

            layout.addView(adView);

            // These are fixed extras sent through the AdMob adapter with the request. "sub" is
            // true when the user is logged in or subscribed to free content.
            Bundle bundle = new Bundle();
            bundle.putString("app", "true");
            bundle.putString("pos", "2");
            ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
            bundle.putBoolean("sub", (userPrefs.isLoggedIn() || userPrefs.isSubscribedToFreeContent()));
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

            // The current location is tried first, then the last known one. If both are null, the
            // request is built without a location.
            Location loc = LocationHelper.getLocation();

            if (loc == null)
            {
                loc = LocationHelper.getLastKnownLocation(getApplicationContext());
            }

            if (loc != null)
            {
                adRequestBuilder.setLocation(loc);
            }

            AdRequest request = adRequestBuilder.build();
            adView.loadAd(request);

            // A tap is logged with the orientation the ad was built for. Returning false leaves
            // the event to the AdView, so the ad still handles the click.
            adView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (isLandscapeMode)
                    {
                        Analytics.logEvent("Advertisement Tapped", "Selection", "Article Landscape");
                    }
                    else
                    {
                        Analytics.logEvent("Advertisement Tapped", "Selection", "Article Portrait");
                    }

                    return false;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showFullPageAd(final String fullPageAdScriptPath, final int adHeight, final int adWidth)
    {
        try
        {
            findViewById(R.id.dfp_fullpage).setVisibility(View.GONE);
            final WebView advtView = (WebView) findViewById(R.id.advt);
            advtView.setBackgroundColor(Color.TRANSPARENT);
            advtView.setFocusable(false);
            // Pages that open a new window get a fresh WebView handed back through the transport;
            // returning true marks the request as handled. That WebView is not attached to any
            // layout here: the page it is sent to opens in the browser.
            advtView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public boolean onCreateWindow(WebView view, boolean p_isDialog, boolean isUserGesture, Message resultMsg)
                {
                    WebView newWebView = new WebView(view.getContext());
                    newWebView.setWebViewClient(AdUtils.openInBrowser());
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                    return true;
                }

                // The WebView keeps its layout size until the page reports full progress. It is
                // then resized to the scaled ad dimensions and the busy spinner is hidden.
                @Override
                public void onProgressChanged(WebView view, int p_newProgress)
                {
                    if (p_newProgress == 100)
                    {
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        lp.height = Utils.scalePixels(FullPageAd.this, adHeight);
                        lp.width = Utils.scalePixels(FullPageAd.this, adWidth);
                        view.setLayoutParams(lp);
                        findViewById(R.id.busy).setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Returning true for ACTION_MOVE consumes drags, so the ad page cannot be scrolled,
            // while taps still reach the WebView.
            advtView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return ((event.getAction() == MotionEvent.ACTION_MOVE));
                }
            });
            WebSettings advtViewSettings = advtView.getSettings();
            advtViewSettings.setSavePassword(false);
            advtViewSettings.setSaveFormData(false);
            advtViewSettings.setJavaScriptEnabled(true);
            advtViewSettings.setSupportZoom(false);
            // Multiple-window support must be on for onCreateWindow above to be called. JavaScript
            // is needed because the ad is a script.
            advtViewSettings.setSupportMultipleWindows(true);
            advtView.loadUrl("file://" + fullPageAdScriptPath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
