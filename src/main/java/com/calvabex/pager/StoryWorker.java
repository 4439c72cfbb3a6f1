package com.calvabex.pager;

import android.support.v4.app.FragmentActivity;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.WhizWebView;

/**
 * Holds the adapter that sizes the story pager and loads a built story page into its WebView.
 */
public class StoryWorker
{
	private final FragmentActivity mActivity;
	private StoryWorkerAdapter mAdapter;

	public StoryWorker(FragmentActivity activity)
	{
		mActivity = activity;
	}

	public void setAdapter(StoryWorkerAdapter adapter)
	{
		mAdapter = adapter;
	}

	public StoryWorkerAdapter getAdapter()
	{
		return mAdapter;
	}

	/**
	 * Relative links in the story resolve against the content server. A story that could not be
	 * built (null) shows an empty page.
	 */
	public void loadWebView(WhizWebView webView, String html)
	{
		webView.loadDataWithBaseURL(mActivity.getString(R.string.baseUrl), html == null ? "" : html, "text/html", "UTF-8", null);
	}

	public static abstract class StoryWorkerAdapter
	{
		public abstract Object getItem(int num);

		public abstract int getSize();
	}
}
