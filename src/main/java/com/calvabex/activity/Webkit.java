/*
 * Shows a web page inside this activity, driven by intent extras: a URL, a title and a flag
 * marking it as a section page. onCreate reads the extras, sets the title and tints the toolbar.
 * It then calls setupWebView, which installs clients for progress, new windows, navigation and
 * errors. setupWebView then loads the URL, a built-in credits page, or an inline error page when
 * no URL is given. Page start and finish events recolor the prev and next buttons through
 * updateNavButtons. The back key, close button and toolbar buttons all act on the one WebView that
 * setupWebView stores in mWebView, so it must run before any of them.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.analytics.Analytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.util.HashMap;

public class Webkit extends com.calvabex.activity.MFActivity implements View.OnClickListener
{
	private TextView mTitleView;
	private String mTitle;
	private String mUrl;
	private WebView mWebView;
	private boolean isWebkitSection;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setPortraitOnlyOnPhone();
	    
	    setContentView(R.layout.webkit);
	    
	    // Get the intent args...
	    Intent in = getIntent();
	    // The section flag is read only in setupWebView, where it decides whether extra request
	    // headers are sent.
	    isWebkitSection = in.getBooleanExtra("WebkitSection", false);
	    mUrl = in.getStringExtra("WebKitUrl");
	    // An empty URL is turned into null, so setupWebView shows the inline error page instead of
	    // loading an empty string.
	    if (mUrl != null && mUrl.length() == 0)
	    	mUrl = null;
	    		
	    // Set up the Title view...
	    mTitle = in.getStringExtra("Title");
	    mTitleView = (TextView) findViewById(android.R.id.title);

	    // A title that is null, empty or the literal text "null" is treated as missing and shown
	    // as blank.
	    if (mTitle != null && mTitle.length() > 0 && !mTitle.equalsIgnoreCase("null"))
	    {
		    mTitle = Utils.stripHTMLTags(mTitle);
		    mTitleView.setText(mTitle);
	    }
	    else
	    {
	    	mTitle = "";
	    	mTitleView.setText("");
	    }
	    UIUtils.setAppColor((ProgressBar)findViewById(android.R.id.progress));
	    UIUtils.setAppColor((ImageButton)findViewById(R.id.refresh));
	    UIUtils.setAppColor((ImageView)findViewById(android.R.id.closeButton));
	    
	    // This must come after setContentView, because setupWebView finds the WebView by id in
	    // that layout.
	    setupWebView(mUrl);
	}
	
	private void updateNavButtons()
	{
		// Called from both onPageStarted and onPageFinished, so the buttons follow the history as
		// pages load; the dim filter draws a translucent grey over the icon.
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (mWebView.canGoBack())
		{
			// Highlight the "Prev" button if we can go back...
			prev.setColorFilter(MFApp.getAppColor());
		}
		else
		{
			// Dim the "Prev" button if we cannot go back...
			prev.setColorFilter(0xCC777777, PorterDuff.Mode.SRC_ATOP);
		}
		
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (mWebView.canGoForward())
		{
			// Highlight the "Next" button if we can go forward...
			next.setColorFilter(MFApp.getAppColor());
		}
		else
		{
			// Dim the "Next" button if we cannot go forward...
			next.setColorFilter(0xCC777777, PorterDuff.Mode.SRC_ATOP);
		}
	}
		
	private void setupWebView(String strUrl)
	{
		mWebView = (WebView) findViewById(R.id.webkit);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			/* 
			 * Enable creation of multiple windows in the WebView if needed...
			 */
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
			{
				// The popup gets a fresh WebView, handed back through the transport in the
				// message; it is not added to any layout here.
				WebView newWebView = new WebView(view.getContext());
		        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		        transport.setWebView(newWebView);
		        resultMsg.sendToTarget();
		        return true;
			}
			
			/*
			 * Use a progress bar in the activity
			 */
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// At 100 the spinner gives way to the refresh button; any lower value swaps them
				// back, so a reload shows the spinner again.
				if (progress == 100)
				{
					findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
					findViewById(R.id.refresh).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
					findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
				}
			}			
		});
		WebSettings webkitSettings = mWebView.getSettings();
		webkitSettings.setSavePassword(false);
		webkitSettings.setSaveFormData(false);
		webkitSettings.setJavaScriptEnabled(true);		
		webkitSettings.setSupportZoom(true);
		webkitSettings.setBuiltInZoomControls(true);
		webkitSettings.setLoadWithOverviewMode(true);
		webkitSettings.setUseWideViewPort(true);
		// Multiple windows must be enabled for the onCreateWindow override above to be called.
		webkitSettings.setSupportMultipleWindows(true);
		webkitSettings.setDomStorageEnabled(true);
		mWebView.setFocusable(true);
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				updateNavButtons();
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				updateNavButtons();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				showToast("Error: " + description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.startsWith("mailto:"))
				{
					// The WebView cannot load a mailto link itself, even when no email app takes it.
					try
					{
						startActivity(Utils.createEmailIntent(url));
					}
					catch (Exception ex) {}
					return true;
				}
				// Any other link lights up prev before the load, since the new page will have the
				// current one behind it; the super call lets the WebView load the URL itself.
				ImageButton prev = (ImageButton)findViewById(R.id.prev);
				prev.setColorFilter(MFApp.getAppColor());
				
				return super.shouldOverrideUrlLoading(view, url);
			}			
		});
		
		if (strUrl != null)
		{
			// This marker value renders the credits_details string resource as HTML instead of
			// fetching anything.
			if (strUrl.equals("__CREDITS__"))
			{
				String creditsDetails = getString(R.string.credits_details);
				mWebView.loadData(creditsDetails, "text/html", "utf-8");
			}
			else
			{
				// Headers are attached only to this first load, and only when both the intent flag
				// and the resource boolean are true; links followed later do not carry them.
				if(isWebkitSection && getResources().getBoolean(R.bool.scrippsWebkitHeaders))
				{
					HashMap<String, String> hdrs = new HashMap<String, String>();
					ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(this);
					String isLoggedIn = "false";
					if(prefs.isLoggedIn())
					{
						isLoggedIn = "true";
						String userName = prefs.getLoginName();
						String password = prefs.getPassword();
						if(!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))
						{
							// For example, user "ann" and password "pw" become "ann:pw", which
							// encodes to "YW5uOnB3" and is sent as "Basic YW5uOnB3"; NO_WRAP keeps
							// the value on one line, as a header needs.
							String userNamePwd = userName + ":" + password;
							// Encoding the user credential in BASE64
							String encodedUserNamePwd = Base64.encodeToString(userNamePwd.getBytes(), Base64.NO_WRAP);
																			
							hdrs.put("Authorization", "Basic " + encodedUserNamePwd);
						}
						// The username header is added whenever the user is logged in, even when
						// the name or password was empty and no Authorization header was set.
						hdrs.put("Whiz-Username", userName);
					}
					hdrs.put("Whiz-Logged-In", isLoggedIn);
																	
					mWebView.loadUrl(strUrl, hdrs);
				}
				else
				{
					mWebView.loadUrl(strUrl);
				}
			}
		}
		else
		{
			String errMsg = "<html><body><h1>Oops! Something went wrong!</h1>"
						  + "<p>There was some error while loading the requested page.<br/><br/>Please try again after some time...<br/><br/>"
						  + "<b><i>OR</i></b><br/><br/>"
						  + "Go to <b><i>Settings</i></b> page and write to us.</p1></body></html>";
			mWebView.loadData(errMsg, "text/html", "utf-8");
		}
		mWebView.clearHistory();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume logs an event with the URL from the intent, which may be null.
		Analytics.logEvent("Webkit", mUrl, null);
	}
	
	@Override
	public void onBackPressed()
	{
		boolean handledBackPress = false;
		try
		{
			if (mWebView.canGoBack())
			{
				// We can go back in the stack...
				WebBackForwardList hist = mWebView.copyBackForwardList();
				int histIdx = hist.getCurrentIndex();
				// Index 0 means the current entry is the first one loaded, so back closes the
				// activity instead of stepping within the page.
				if (histIdx > 0)
				{
					// We can go back in the stack safely...
					mWebView.goBack();
				}
				else
				{
					// If the current URL where we are is the first one we loaded
					// then we really want to go back.
					mWebView.loadUrl("about:blank");
					super.onBackPressed();
				}
			}
			else
			{
				// If we cannot go back in the webview history then just go back on the
				// activity stack...
				mWebView.loadUrl("about:blank");
				super.onBackPressed();
			}
		}
		catch (Exception ex)
		{
			// On any exception the page is still blanked and the activity closed, so back never
			// gets stuck.
			ex.printStackTrace();
			if (!handledBackPress)
			{
				mWebView.loadUrl("about:blank");
				super.onBackPressed();
			}
		}
		
		// The slide animation runs on every back press, including ones that only step back within
		// the page.
		overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == android.R.id.closeButton)
		{
			// Loading about:blank before finish replaces the current page, so its content stops
			// along with the activity.
			mWebView.loadUrl("about:blank");
			finish();
			overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
		}		
		else if (id == R.id.prev)
		{
			if (mWebView.canGoBack()) 
				mWebView.goBack();
		}
		else if (id == R.id.next)
		{
			if (mWebView.canGoForward())
				mWebView.goForward();
		}
		else if (id == R.id.refresh)
		{
			try
			{
				// Errors from reload are ignored; the progress handler shows the spinner while the
				// page reloads.
				mWebView.reload();
			}
			catch (Exception ex)
			{
			}
		}
	}
}
