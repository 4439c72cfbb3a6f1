package com.calvabex.activity;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays a story's YouTube iframe on its own page. The extra "iFrameHtmlTag" holds the iframe's
 * attributes as the story link carried them, which the WebView may have URL-encoded.
 */
public class YouTubeVideoPlayer extends MFActivity
{
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mWebView = new WebView(this);
		mWebView.setBackgroundColor(Color.BLACK);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		setContentView(mWebView);

		String attributes = Uri.decode(getIntent().getStringExtra("iFrameHtmlTag"));
		String html = "<html><body style='margin:0;background:#000'>"
				+ "<style>iframe{width:100%;height:100%;border:0}</style>"
				+ "<iframe " + attributes + "></iframe></body></html>";
		// The https base lets protocol-relative iframe sources (//www.youtube.com/...) load.
		mWebView.loadDataWithBaseURL("https://www.youtube.com/", html, "text/html", "UTF-8", null);
	}

	@Override
	protected void onPause()
	{
		mWebView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mWebView.onResume();
	}

	@Override
	protected void onDestroy()
	{
		mWebView.destroy();
		super.onDestroy();
	}
}
