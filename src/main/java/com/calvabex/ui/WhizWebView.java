package com.calvabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView a story page shows its HTML in (layout story_detail_fragment).
 */
public class WhizWebView extends WebView
{
	public WhizWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
