/*
 * A fragment that shows one story from its host activity's content list in a web view, with an
 * optional swipeable media strip above the text. onCreate reads the story index and gets the
 * section from the host (StoryView or StoryViewForPush), and onCreateView inflates the layout.
 * onActivityCreated takes the child fragment manager and starts a background thread that builds
 * the story HTML, then posts back to the UI thread to set up the media pager, configure the web
 * view and hand the HTML to the host's StoryWorker. Links tapped in the web view are routed to
 * login, email, subscription, video or external viewers, and visibility and lifecycle changes
 * pause or resume web media. Scrolling the outer scroll view scrolls the web view by the same
 * amount and hides or shows the host's header.
 */
package com.calvabex.pager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.StoryHtmlBuilder;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewForPush;
import com.calvabex.activity.YouTubeVideoPlayer;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.ui.WhizWebView;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.lang.reflect.Field;
import java.util.List;

public class StoryDetailFragment extends Fragment implements ViewPager.OnPageChangeListener
{
	/**
	 * Stays null until the builder thread assigns it; the media adapter and page counter read it,
	 * and they are set up only after that assignment.
	 */
	public StoryHtmlBuilder htmlBuilder;
	/**
	 * Index into the host's content list; it is 0 when no arguments were supplied.
	 */
	private int mStoryNum;
	private SectionHandler.NewsSection mSection;
	private WhizWebView mWebView;
	private ProgressBar mProgressBar;
	private StoryWorker mStoryWorker;
	private View rootView;
	private static final String STORY_DATA_EXTRA = "resId";
	private GestureDetector mGestureDetector;
	private ScrollView scrollView;
	private View featureImageLayout = null;
	private TextView photoCount = null;
	private ViewPager mediaPager = null;
	/**
	 * Child fragment manager that owns the media page fragments; it must be set before the builder
	 * thread posts setupMediaPager.
	 */
	private FragmentManager fragmentManager = null;

	/**
	 * Stores the index in the arguments bundle, which the framework restores when it recreates the
	 * fragment.
	 */
	public static StoryDetailFragment newInstance(int storyNum)
	{
		StoryDetailFragment f = new StoryDetailFragment();
		Bundle args = new Bundle();
		args.putInt(STORY_DATA_EXTRA, storyNum);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		mStoryNum = getArguments() != null ? getArguments().getInt(STORY_DATA_EXTRA) : 0;

		// If the host is neither activity type, mSection stays null.
		if(getActivity() instanceof StoryView)
			mSection = ((StoryView)getActivity()).getSection(mStoryNum);
		else if(getActivity() instanceof StoryViewForPush)
			mSection = ((StoryViewForPush)getActivity()).getSection(mStoryNum);

		// Fed every touch on the web view; a double tap closes the story.
		mGestureDetector = new GestureDetector(getActivity(), new GestureListener());
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		if(mWebView != null)
			mWebView.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.story_detail_fragment, null, true);
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollLayout);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollPositionObserver());
		featureImageLayout = rootView.findViewById(R.id.featureImageLayout);	
		mWebView = (WhizWebView)rootView.findViewById(R.id.webView);
		// Looked up in the activity's view tree rather than this fragment's layout, so every page
		// shares one busy icon.
		mProgressBar = (ProgressBar)getActivity().findViewById(R.id.busyIcon);

		return rootView;
	}

	/**
	 * Created with each fragment instance; a Thread can be started only once, so it must be
	 * started at most once per instance.
	 */
	private Thread storyBuilderThread = new Thread()
	{
		public void run()
		{
			List<ContentTable.ContentItem> contentList = null;
			
			// Reads the host's static content list on this background thread.
			if(getActivity() instanceof StoryView)
				contentList = StoryView.getContentList();
			else if(getActivity() instanceof StoryViewForPush)
				contentList = StoryViewForPush.getContentList();

			// Bounds check: with a list of 3 items, index 3 needs a size of at least 4, so the
			// thread returns, htmlBuilder stays null and nothing is loaded.
			if(contentList == null || contentList.size() < (mStoryNum + 1))
				return;

			ContentTable.ContentItem story = contentList.get(mStoryNum);
			// Built on the background thread, so any work the builder does in its constructor
			// stays off the UI thread.
			htmlBuilder = new StoryHtmlBuilder(getActivity(), mSection, story.getAssetId());

			// View changes are posted to the root view so they run on the UI thread.
			rootView.post(new Runnable()
			{
				@Override
				public void run() 
				{
					// The media strip appears for one or more items, and the counter and photos
					// badge only for more than one; three items show "1 of 3".
					if(htmlBuilder.mediaCount > 0){
						if(htmlBuilder.mediaCount > 1){
							photoCount = (TextView)rootView.findViewById(R.id.photoCount);
							photoCount.setVisibility(View.VISIBLE);
							photoCount.setText("1 of " + htmlBuilder.mediaCount);
							rootView.findViewById(R.id.photos).setVisibility(View.VISIBLE);
						}
						if(htmlBuilder.hasVideo){							
							rootView.findViewById(R.id.video).setVisibility(View.VISIBLE);
						}
						mediaPager = (ViewPager) rootView.findViewById(R.id.mediaPager);
						setupMediaPager();
					}
					// Any failure during web view setup or loading is printed, and the page is
					// left without its story.
					try {
						setupWebView();
						if(TextUtils.isEmpty(htmlBuilder.imgUrl))
							featureImageLayout.setVisibility(View.GONE);
						else
							featureImageLayout.setVisibility(View.VISIBLE);
						
						if(getActivity() instanceof StoryView)
							mStoryWorker = ((StoryView)getActivity()).getStoryWorker();
						else if(getActivity() instanceof StoryViewForPush)
							mStoryWorker = ((StoryViewForPush)getActivity()).getStoryWorker();
						
						// The host's worker performs the actual HTML load into this fragment's web
						// view.
						mStoryWorker.loadWebView(mWebView, htmlBuilder.storyHtml);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};
	
	/**
	 * Swaps ViewPager's private mScroller field for a FixedSpeedScroller with an accelerating
	 * interpolator by reflection; if that fails, the stack trace is printed and the default
	 * scroller stays.
	 */
	private void setupMediaPager() {
		try {
			Interpolator sInterpolator = new AccelerateInterpolator();
			FixedSpeedScroller scroller = new FixedSpeedScroller(mediaPager.getContext(), sInterpolator);
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			mScroller.set(mediaPager, scroller);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Returning false leaves every touch for the pager's own handling.
		mediaPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// This fragment listens so it can update the page counter.
		mediaPager.addOnPageChangeListener(this);
		MediaPagerAdapter adapter = new MediaPagerAdapter(fragmentManager);
		mediaPager.setAdapter(adapter);
		mediaPager.setCurrentItem(0);
	}

	/**
	 * One page per media item, each built as a StoryMediaFragment.
	 */
	private class MediaPagerAdapter extends FragmentStatePagerAdapter
	{
		public MediaPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() 
		{			
			return htmlBuilder.mediaCount;
		}

		@Override
		public Fragment getItem(int position) 
		{
			String imgUrl;
			MediaViewer.Media m= htmlBuilder.mediaList.get(position);
			
			// Photos load their full URL, and every other type loads its thumbnail.
			if(m.type.equalsIgnoreCase("photo"))
				imgUrl = htmlBuilder.mediaList.get(position).url;
			else
				imgUrl = htmlBuilder.mediaList.get(position).thumbnail;

			// Audio items are flagged the same way as video.
			boolean isVideo = m.type.equalsIgnoreCase("video") || m.type.equalsIgnoreCase("audio");
			return StoryMediaFragment.newInstance(mStoryNum, position, imgUrl, isVideo);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild its pages whenever the adapter reports a
			// change.
			return POSITION_NONE;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{	
	}

	@Override
	public void onPageSelected(int position) {
		// Positions are zero-based, so position 2 of 5 items shows "3 of 5".
		photoCount.setText((position+1) + " of " + htmlBuilder.mediaCount);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPause()
	{
		// Media is paused before the superclass handles the pause.
		stopMediaPlayback();		
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Loading a blank page replaces whatever the story page was running.
		mWebView.loadUrl("about:blank");
	}

	public void stopMediaPlayback() {
		try
		{
			// Calls WebView.onPause through reflection; any exception is ignored.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
		} catch (Exception e) {}
	}

	public void playMediaPlayback() {
		try
		{
			Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(mWebView, (Object[]) null);
		} catch (Exception e) {}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// The pager sets this hint, so an off-screen page pauses its media and the visible page
		// resumes.
		if(!isVisibleToUser)
			stopMediaPlayback();
		else
			playMediaPlayback();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		stopMediaPlayback();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Obtained here, before the thread starts, because the thread's posted work passes it to
		// the media adapter.
		fragmentManager = getChildFragmentManager();
		storyBuilderThread.start();
	}
	
	/**
	 * Does nothing until the view has been created.
	 */
	public void UpdateFontSize(int newFontSize)
	{
		if(mWebView != null)
			UIUtils.setWebViewTextSize(mWebView.getSettings(), newFontSize);
	}
	
	public void setupWebView()
	{
		try
		{
			// Shows the shared busy icon, which the chrome client hides when progress reaches 100.
			mProgressBar.setVisibility(ProgressBar.VISIBLE);

			WebSettings webSettings = mWebView.getSettings();

			// Enable javascript, change user agent string
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setUserAgentString(NetworkHelper.USER_AGENT);
			webSettings.setAppCacheEnabled(false);
			webSettings.setDatabaseEnabled(false);
			webSettings.setDomStorageEnabled(true);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

			// A stored size of zero or less counts as unset, and the resource default is used
			// instead.
			int fontSize = new ConfigPrefs.UserPrefs(getActivity()).getFontSize();
			if(fontSize <= 0)
				fontSize = getActivity().getResources().getInteger(R.integer.defaultFont);
			UIUtils.setWebViewTextSize(webSettings, fontSize);

			// Hide the progress bar once the page has loaded
			mWebView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onProgressChanged(WebView view, int progress)
				{						
					if (progress == 100)
						mProgressBar.setVisibility(ProgressBar.GONE);
				}
			});
			
			mWebView.setOnTouchListener(new View.OnTouchListener() {

		        @Override
		        public boolean onTouch(View v, MotionEvent event) {

		            // The detector's result decides whether the web view also receives the touch;
		            // double taps are consumed.
		            return mGestureDetector.onTouchEvent(event);

		        }

		    });


			mWebView.setWebViewClient(new WebViewClient()
			{	

				// Returns true when the app handles the URL itself; otherwise it falls through to
				// the default handling at the end.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// The login marker is acted on only when the host is StoryView.
					if (url.contains("_login_activity_") && getActivity() instanceof StoryView)
					{
						WhizGoogleAnalytics.logEvent("Article Interaction", "Login Button", ((StoryView)getActivity()).getStoryUrl());
						ComScoreAnalytics.onLogEvent("Article Interaction", "Login Button: " + ((StoryView)getActivity()).getStoryUrl());
						((StoryView)getActivity()).showLoginPage(true);
						return true;
					}

					if (url.startsWith("mailto:"))
					{
						// The WebView cannot load a mailto link itself, even when no email app takes it.
						try {
							startActivity(Utils.createEmailIntent(url));
						} catch (Exception e) {
						}
						return true;
					}
					else if (url.startsWith("whiz:restore"))
					{
						// Restore runs only when in-app purchase is enabled and the host is
						// StoryView; otherwise, or if it throws, the URL falls through to the
						// default handling.
						if(IABConfig.useIAP(getActivity()) && getActivity() instanceof StoryView)
						{
							try {
								restoreSubscription(view);
								return true;
							} catch (Exception e) {
							}
						}
					}
					else if (url.startsWith("whiz:subscribe"))
					{
						if(IABConfig.useIAP(getActivity()))
						{
							Analytics.logEvent("Subscription Interaction", "Subscribe", "");
							WhizGoogleAnalytics.logEvent("Subscription Interaction", "Subscribe", "");
							ComScoreAnalytics.onLogEvent("Subscription Interaction", "Subscribe");
							try {
								// Returns whatever showLoginPage reports; if the cast or the call
								// throws, the URL falls through to the default handling.
								return ((StoryView)getActivity()).showLoginPage(false);
							} catch (Exception e) {
							}
						}
					}
					else
					{
						if (url.startsWith("whiz:iframe-"))
						{
							try {
								Intent intent = new Intent(getActivity(), YouTubeVideoPlayer.class);
								// 12 is the length of "whiz:iframe-", so the rest of the URL is
								// passed on as the iframe tag.
								intent.putExtra("iFrameHtmlTag", url.substring(12));
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}

						// Every remaining URL is offered to other apps through ACTION_VIEW; if
						// startActivity throws, the method falls through to the default handling.
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));

						try
						{
							Analytics.logEvent("Article Link Tapped", "Selection", url);
							String storyUrl = "";
							if(getActivity() instanceof StoryView)
								storyUrl = ((StoryView)getActivity()).getStoryUrl();
							else if(getActivity() instanceof StoryViewForPush)
								storyUrl = ((StoryViewForPush)getActivity()).getStoryUrl();
							
							WhizGoogleAnalytics.logEvent("Article Interaction", "Article Link Tapped", url, mSection.mLabel, storyUrl, mSection.mSearchTerm);
							ComScoreAnalytics.onLogEvent("Article Interaction", "Article Link Tapped: " + url + " Section Label: " + storyUrl);
							startActivity(intent);
							// Five seconds after YouTube is launched, a toast reminds the user how
							// to return to the app.
							if (url.startsWith("vnd.youtube:"))
								view.postDelayed(new Runnable(){public void run(){Toast.makeText(getActivity(), "Press back button to go back to " + getString(R.string.appName), Toast.LENGTH_LONG).show();}}, 5000);
							return true;
						}
						catch (Exception e) {}
					}

					return super.shouldOverrideUrlLoading(view, url);
				}
			});	
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

	    @Override
	    public boolean onDoubleTap(MotionEvent e) 
	    {
	    	return true;
	    }

	    @Override
	    public boolean onDoubleTapEvent(MotionEvent e) 
	    {
	    	// A double tap closes the story: StoryView closes through finishOnBackPress, and the
	    	// push view simply finishes.
	    	if(getActivity() instanceof StoryView)
	    		((StoryView)getActivity()).finishOnBackPress();
	    	else if(getActivity() instanceof StoryViewForPush)
	    		getActivity().finish();
	        return true;
	    }
	}
	
	/**
	 * Shows a progress dialog, and after two seconds a confirmation dialog whose callback marks
	 * the user as subscribed, clears the restore flag, logs the event and then reloads the
	 * stories.
	 */
	private void restoreSubscription(View v)
	{
		Analytics.logEvent("Subscription Interaction", "Restore", "");
		WhizGoogleAnalytics.logEvent("Subscription Interaction", "Restore", "");
		ComScoreAnalytics.onLogEvent("Subscription Interaction", "Restore");
		
		 final ProgressDialog progress = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
		 progress.setMessage("Restoring your subscriptions on this device...");
		 progress.setTitle("Restore");
		 progress.show();
		 v.postDelayed(new Runnable()
		 {
			public void run()
			{
				Runnable restoreSub = new Runnable()
				{
					public void run()
					{
						ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(getActivity());
						prefs.setSubscribedToFreeContent(true);
						prefs.setRestoreSubscription(false);
						WhizGoogleAnalytics.logEvent("Article Interaction", "Restore Subscription", ((StoryView)getActivity()).getStoryUrl());
						ComScoreAnalytics.onLogEvent("Article Interaction", "Restore Subscription: " + ((StoryView)getActivity()).getStoryUrl());

						// Dismissing the dialog and reloading go through runOnUiThread, so they
						// run on the UI thread whichever thread invokes the callback.
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								progress.dismiss();
								((StoryView)getActivity()).reloadStories();
							}});
							}
						};
						// restoreSub is handed to Utils.showDialog along with the "Ok" label; the
						// preferences change only when that dialog runs it.
						Utils.showDialog(getActivity(), new ConfigPrefs.AppPrefs(getActivity()).getPaperName(), "Subscription Restored Successfully", null, "Ok", null, restoreSub);
			}
		}, 2000);
	}
	
	/**
	 * Remembers the last scroll offset so each change can be turned into a delta and a direction.
	 */
	private class ScrollPositionObserver implements ViewTreeObserver.OnScrollChangedListener
	{
		private int prevY;
		
		public ScrollPositionObserver()
		{
			prevY = 0;
		}
		
		@Override
		public void onScrollChanged()
		{
			int newY = scrollView.getScrollY();
			// The web view follows the outer scroll by the same delta; from 100 to 160 it scrolls
			// 60 pixels down and the header is hidden.
			mWebView.scrollBy(0, newY - prevY);
			// At offset 0 the header is left unchanged and prevY is not updated; prevY advances
			// only while the offset is positive.
			if(newY > 0)
			{
				if(getActivity() instanceof StoryView)
				{
					if(newY < prevY)
						((StoryView)getActivity()).showHeader(View.VISIBLE);
					else if(newY > prevY)
						((StoryView)getActivity()).showHeader(View.GONE);
				}
				else if(getActivity() instanceof StoryViewForPush)
				{
					if(newY < prevY)
						((StoryViewForPush)getActivity()).showHeader(View.VISIBLE);
					else if(newY > prevY)
						((StoryViewForPush)getActivity()).showHeader(View.GONE);
				}

				prevY = newY;
			}
		}
    }
}
