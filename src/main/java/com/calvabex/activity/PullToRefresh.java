package com.calvabex.activity;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The section list's pull-to-refresh container. show() and hide() may be called from any thread.
 */
public class PullToRefresh extends SwipeRefreshLayout
{
	public PullToRefresh(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void show()
	{
		post(() -> setRefreshing(true));
	}

	public void hide()
	{
		post(() -> setRefreshing(false));
	}
}
