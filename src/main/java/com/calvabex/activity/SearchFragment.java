/*
 * Runs a keyword search against the configured search service and lists the matching stories.
 * onCreateView inflates the layout once and builds a search-only NewsSection from app preferences.
 * initialiseUI wires the search field so that the keyboard's search action or a tap on its
 * right-hand icon calls doSearch. doSearch saves the term, fetches results on a background thread,
 * then on the main thread stores them in mContentList and installs a fresh ListArrayAdapter. A row
 * click hands the same list and section to StoryView through static setters and opens the chosen
 * position.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.DrawableUtils.DrawableStateList;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Utils.ViewHolder;
import com.calvabex.utils.Utils.ViewHolder.RowType;

import java.sql.Timestamp;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements OnItemClickListener
{
	public static final String TAG = "SEARCH_FRAGMENT";
	/**
	 * Request code sent with the StoryView launch in onItemClick.
	 */
	private final int REQ_SHOW_ARTICLE = 7;
	private View mViewParent = null;
	private EditText mEditSearchText = null;
	private ListView mListStories = null;
	private TextView mTvMsg = null;
	private TextView mTvPubDate = null;
	private ProgressBar mProgressBar = null;
	/**
	 * Built once per view; doSearch overwrites its search term on every search, and the adapter
	 * and StoryView both read it.
	 */
	private NewsSection mSection = null;
	/**
	 * Replaced only on the main thread once a fetch returns, and may be null when the fetch yields
	 * nothing; the adapter's count and item lookups and onItemClick all read it.
	 */
	private Vector<ContentItem> mContentList = null;
	private ListArrayAdapter mListAdapter =  null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// If we are being re-created from a previous state, then don't load any data,
    	// just restore whatever we had previously
		if (mViewParent != null)
			return mViewParent;

		// The layout is inflated unattached because the fragment manager adds the returned view to
		// the container itself.
		this.mViewParent = inflater.inflate(R.layout.fragment_search, container, false);
		// The section must exist before the listeners set up below can fire, since doSearch writes
		// into it.
		this.mSection = getSearchSection();
		initialiseUI();
		
		return mViewParent;
	}
	
	/**
	 * Looks up the views, restores the last search term and attaches the listeners; the views
	 * found after the listeners are only used once the user acts, so this order is enough.
	 */
	private void initialiseUI()
	{
		mEditSearchText = (EditText) mViewParent.findViewById(R.id.searchText);
		
		mEditSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// IME_NULL also covers the Enter key; an empty term makes doSearch return false,
				// so the event falls through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL)
				{
					// A failing search is logged and reported as unhandled.
					try
					{
						handled = doSearch();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				return handled;
			}
		});
		
		// Read the user preferences for last search text
		String searchText = new UserPrefs(getActivity()).getLastSearchText();
		if (searchText != null)
		{
			mEditSearchText.setText(searchText);
			// Move the cursor to the end of the text
			mEditSearchText.setSelection(searchText.length());
		}
		
		mEditSearchText.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				final int DRWABLE_RIGHT = 2;
				boolean handled = false;
				
				EditText editText = (EditText)v;
				// getCompoundDrawables returns left, top, right and bottom, so index 2 is the
				// right-hand icon.
				Drawable searchIcon = editText.getCompoundDrawables()[DRWABLE_RIGHT];
				// Only taps on the right-hand icon start a search, once per tap, as the finger lifts.
				// With a width of 600, right padding of 20 and an icon 48 wide, only touches with x
				// above 532 count.
				if (searchIcon != null && event.getX() > v.getMeasuredWidth() - v.getPaddingRight() - searchIcon.getIntrinsicWidth())
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
						doSearch();
					// Every event inside the icon zone is consumed, not just ACTION_UP, so the
					// field itself does not react to taps on the icon.
					handled = true;
				}
				return handled;
			}
		});
		
		mTvMsg = (TextView) mViewParent.findViewById(android.R.id.message);
		mTvPubDate = (TextView) mViewParent.findViewById(R.id.pubDate);
		mProgressBar = (ProgressBar) mViewParent.findViewById(android.R.id.progress);
		UIUtils.setAppColor(mProgressBar);
		
		mListStories = (ListView) mViewParent.findViewById(android.R.id.list);
		
		DrawableStateList selector = new DrawableStateList();
		selector.addState(android.R.attr.state_pressed, -1, true);
		mListStories.setSelector(selector);
		mListStories.setOnItemClickListener(this);
	}
	
	/**
	 * Builds a section that exists only for search; its SEARCH_RESULTS type keeps every row in
	 * default colours in getView, and when the search URL preference is null, getView converts
	 * publish dates to the configured time zone.
	 */
	private NewsSection getSearchSection()
	{
		AppPrefs appPrefs = new AppPrefs(getActivity());
		NewsSection searchSection = new NewsSection();
		searchSection.mSectionId = NewsSection.SEARCH_SECTION_ID;
		searchSection.mLabel = getString(R.string.search_results);
		searchSection.mParentLabel = null;
		searchSection.mAType = "";
		searchSection.mUrl = appPrefs.getSearchUrl();
		searchSection.mProductCode = appPrefs.getSearchProductCode();
		searchSection.mUseFeatureStory = false;
		searchSection.mInlineAdFrequency = 0;
		searchSection.mSectionType = SectionType.SEARCH_RESULTS;
		
		return searchSection;
	}
	
	/**
	 * Posts to the message view's queue, so it may be called from any thread; the text changes
	 * after the current main-thread work finishes.
	 */
	private void setMessage(final String msg)
    {
    	mTvMsg.post(new Runnable()
    	{
			@Override
			public void run() {
				mTvMsg.setText(msg);
			}
		});
    }
	
	/**
	 * Returns true once a search has been started, and false for an empty field or when setup
	 * throws; the results arrive later on the main thread.
	 */
	private boolean doSearch()
	{
		boolean result = false;
		try
		{
			final String searchTerm = mEditSearchText.getText().toString();
			if (searchTerm.length() > 0)
			{
				mProgressBar.setVisibility(View.VISIBLE);
				setMessage("Searching for \"" + searchTerm + "\"...");
				new UserPrefs(getActivity()).setLastSearchText(searchTerm);
				// Every single space becomes a slash, so "climate change" is sent and logged as
				// "climate/change", and a double space gives "//".
				mSection.mSearchTerm = searchTerm.replaceAll(" ", "/");
				Analytics.onSearchEvent("Search", mSection.mUrl, mSection.mSearchTerm);
				WhizGoogleAnalytics.logEvent("Search", "Selection", mSection.mSearchTerm);
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(mEditSearchText.getWindowToken(), 0);
				
				// The network fetch runs off the main thread; nothing here stops a second search
				// from overlapping the first, and whichever finishes last fills the list.
				Thread thread = new Thread("Search")
				{
					@Override
					public void run()
					{
						final Vector<ContentItem> contentList = NetworkHelper.getSectionContents(getActivity(), mSection, false);
						// Results are applied through the list view's queue, since views may only
						// be touched on the main thread.
						mListStories.post(new Runnable()
						{
							@Override
							public void run()
							{
								// A null list and an empty list both give the no-results message
								// and an adapter with a count of 0.
								if (contentList == null || contentList.size() == 0)
									setMessage("No results for \"" + searchTerm + "\"");
								else
									setMessage("Results for \"" + searchTerm + "\"");
				              	
				              	// A fresh adapter is built for every search so its fixed count
				              	// matches the list just fetched; the list is handed over here, on the
				              	// main thread, so the old adapter never sees the new list.
				              	mContentList = contentList;
				              	// The adapter reads mContentList in its constructor, so the
				              	// assignment just above must come first.
				              	mListStories.setAdapter(new ListArrayAdapter());
				              	// Hiding the spinner is posted again, so it runs after the new
				              	// adapter has been set.
				              	mProgressBar.post(new Runnable()
				              	{
									@Override
									public void run() {
										mProgressBar.setVisibility(View.GONE);
									}
								});
							}
						});
					}
				};
				thread.start();
				
				result = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * The list and section are shared through StoryView's static setters rather than the intent,
	 * so the position sent is an index into the same mContentList the adapter shows.
	 */
	@Override
    public void onItemClick(AdapterView<?> listView, View selectedView, int position, long id)
    {
        // Display the selected story using StoryView intent
		StoryView.setContentList(mContentList);
		StoryView.setSection(mSection);
        Intent intent = new Intent(getActivity(), StoryView.class);
        intent.putExtra("ContentIdPosition", position);	// Content id is set as the position of item in the list
        intent.putExtra("timeline", false);
        startActivityForResult(intent, REQ_SHOW_ARTICLE);
    }
	
	/**
	 * Keeps no items of its own: it passes -1 as the row resource and no data to ArrayAdapter, and
	 * overrides getCount, getItem and getView to work on the outer mContentList.
	 */
	private class ListArrayAdapter extends ArrayAdapter<ContentItem>
	{
		private boolean canUsePaidContentIcon = false;
		private String timeZone = null;
		private final DisplayImageOptions imgOptions = Utils.getImageOptions();
		private final Context mContext = getActivity();
		/**
		 * Captured once at construction, so a later change to mContentList is not seen; doSearch
		 * therefore builds a new adapter per search.
		 */
		private final int count;
		public ListArrayAdapter()
		{
			// The -1 resource is never inflated, because getView is overridden and builds its rows
			// from explicit layouts.
			super(getActivity(), -1);
			canUsePaidContentIcon = canUsePaidContentIcon(mSection);
			AppPrefs appPrefs = new AppPrefs(getActivity());
			this.timeZone = appPrefs.getTimezone();
			this.count = (mContentList != null ? mContentList.size() : 0);
		}
		
		/**
		 * True only when the section has a product code that is non-empty and not the text "null",
		 * and either the forcePaidContentIcon resource is true or a login URL is set. For example,
		 * a product code with the resource false and no login URL gives false.
		 */
		private boolean canUsePaidContentIcon(NewsSection section)
        {
        	boolean showIcon = true;
        	
        	if (section == null || section.mProductCode == null || section.mProductCode.length() <= 0 || section.mProductCode.equalsIgnoreCase("null"))
        	{
        		showIcon = false;
        	}
        	else
            {
            	showIcon = true;
        		if (!SearchFragment.this.getResources().getBoolean(R.bool.forcePaidContentIcon))
        		{
        			AppPrefs appPrefs = new AppPrefs(getActivity());
        			String url = appPrefs.getLoginUrl();
            		if (url == null || url.length() <= 0 || url.equalsIgnoreCase("null"))
            		{
            			showIcon = false;
            		}
        		}
            }
        	return showIcon;
        }
		
		@Override
	    public int getCount()
		{
	        return count;
	    }

	    @Override
	    public ContentItem getItem(int position)
	    {
	        return mContentList.get(position);
	    }

	    @Override
		public boolean isEnabled(int position)
		{
	    	// Null entries in the list give rows that cannot be clicked.
	    	return (mContentList.get(position) == null) ? false : super.isEnabled(position);
		}
	    
		/**
		 * Picks an image for the item, chooses the icon or plain row layout, reusing convertView
		 * only if its holder has the same row type, then fills in the title, paid marker,
		 * timestamp and a fixed row height.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = null;
			ViewHolder holder = null;
			
			try
			{	
				// Get the current item
				ContentItem lstItem = getItem(position);
				boolean isVideo = false;
				String iconPath = lstItem.getIconPath();
				// The text "null" is treated like a missing value here, as in the media fields
				// below.
				if (TextUtils.isEmpty(iconPath) || iconPath.equalsIgnoreCase("null"))
				{
					// If media is available, check the first media for image
					String mediaList = lstItem.getMediaList();
					if (mediaList != null)
					{
						try
						{
							JSONArray mArray = new JSONArray(mediaList);
							// Only the first media entry is checked, and only when no icon path
							// was usable.
							if (mArray.length() > 0 && !mArray.isNull(0))
							{
								JSONObject mediaTag = mArray.getJSONObject(0);
								String type = mediaTag.optString("type");
								// Video and audio entries give their thumbnail and set isVideo,
								// which shows the type badge below; other types use the media URL
								// itself.
								if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio"))
								{
									iconPath = mediaTag.optString("thumbnail");
									isVideo = true;
								}
								else
								{
									iconPath = mediaTag.optString("media");
								}
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				
				boolean imageAvailable = false;
				if (!TextUtils.isEmpty(iconPath) && !iconPath.equalsIgnoreCase("null"))
				{
					imageAvailable = true;
				}
				
				if (imageAvailable)
				{
					if (convertView != null)
					{
						holder = (ViewHolder) convertView.getTag();
						if (holder != null && holder.rowType == RowType.ROW_WITH_ICON)
						{
							row = convertView;
							// Clear the recycled icon before loading the new one
							holder.icon.setImageDrawable(new ColorDrawable(0xCCCCCC));
						}
					}
					if (row == null)
					{
						row = View.inflate(getActivity(), R.layout.section_front_row_with_icon, null);
						
						holder = new ViewHolder();
						holder.rowType = RowType.ROW_WITH_ICON;
						holder.title = (TextView) row.findViewById(R.id.title);
						holder.desc = (TextView) row.findViewById(R.id.description);
						holder.icon = (ImageView) row.findViewById(R.id.icon);
						holder.contentType = (ImageView) row.findViewById(R.id.type);
						row.setTag(holder);
					}
					
					// The loader fills holder.icon asynchronously using the shared display
					// options.
					ImageLoader.getInstance().displayImage(iconPath, holder.icon, imgOptions);
					// Check the content type - video audio story or normal story
					if (isVideo || lstItem.getType().equals("video") || lstItem.getType().equals("audio"))
					{
						holder.contentType.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.contentType.setVisibility(View.GONE);
					}
				}
				else
				{
					if (convertView != null)
					{
						holder = (ViewHolder) convertView.getTag();
						if (holder != null && holder.rowType == RowType.ROW_WITHOUT_ICON)
							row = convertView;
					}
					if (row == null)
					{
						row = View.inflate(getActivity(), R.layout.section_front_row_without_icon, null);
						holder = new ViewHolder();
						holder.rowType = RowType.ROW_WITHOUT_ICON;
						holder.title = (TextView) row.findViewById(R.id.title);
						holder.desc = (TextView) row.findViewById(R.id.description);
						row.setTag(holder);
					}
				}
				
				// With the section from getSearchSection the type is SEARCH_RESULTS, so this test
				// is false and the else branch sets the colours; the white-on-image style applies
				// only to the first row of other section types.
				if (SearchFragment.this.mSection.mSectionType != SectionType.SAVED
						&& SearchFragment.this.mSection.mSectionType != SectionType.SEARCH_RESULTS
						&& position == 0 && imageAvailable)
				{
					holder.title.setTextColor(Color.WHITE);
					holder.desc.setTextColor(Color.LTGRAY);
				}
				else
				{
					// Set the title and description text color to default
					holder.title.setTextColor(Color.BLACK);
					holder.desc.setTextColor(Color.DKGRAY);
				}
				
	            // Set article title
				if (holder.title != null && lstItem.getTitle() != null)
				{
					String strTitle = Utils.stripHTMLTags(lstItem.getTitle());
	                if (canUsePaidContentIcon && lstItem.isPaid())
	                {
	                	// Check the section type for paid content
	                	if (SearchFragment.this.mSection.mSectionType == SectionType.SAVED)
	                	{
	                		// For saved stories the flag is recomputed from the item's own
	                		// section, and the result stays in the field for the rows drawn after
	                		// it.
	                		NewsSection section = SectionHandler.getSection(lstItem.getSectionID());
	                		canUsePaidContentIcon = canUsePaidContentIcon(section);
	                	}
	                	if (canUsePaidContentIcon)
	                	{
	                		// Show paid content image with the title
	        				ImageSpan image = new ImageSpan(SearchFragment.this.getActivity(), R.drawable.paid_content);
	        				// Two leading spaces are added so the span can replace the first one
	        				// with the icon and the second stays as a gap; "Budget" becomes the
	        				// icon, a space, then "Budget".
	        				SpannableString sbTitle = new SpannableString("  " + strTitle);
	        				sbTitle.setSpan(image, 0, 1, 0);
	        				holder.title.setText(sbTitle);
	                	}
	        			else
	        			{
		        			// Normal title
		        			holder.title.setText(strTitle);
	        			}
	                }
	                else
	                {
	        			// Normal title
	                	holder.title.setText(strTitle);
	                }
				}
				
				Timestamp pubDate = lstItem.getPubDate();
				if (holder.desc != null && pubDate != null)
				{
					// Show the timestamp with proper color code
					if (SearchFragment.this.mSection.mUrl == null && this.timeZone != null && this.timeZone.length() > 0)
					{
						pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, this.timeZone);
					}
					
					// An unparsable colour string makes parseColor throw, which the catch below
					// logs, leaving the row without its timestamp.
					int timestampColor = Color.parseColor(ArticleTimeStamp.getTimeStampColor(mContext, pubDate));
					String timeStamp = Utils.stripHTMLTags(ArticleTimeStamp.getTimeStamp(mContext, pubDate, false));
					holder.desc.setText(timeStamp);
					holder.desc.setTextColor(timestampColor);
	            }
				
                // Set position
                holder.position = position;
			}
	        catch (Exception ex)
	        {
	                ex.printStackTrace();
	        }
			
			if (row == null)
			{
				Log.w("MFApp", "Something went wrong here...");
			}
			else
			{
    			// Set the list row height
                int listRowHeight = (int)getResources().getDimension(R.dimen.savedSectionRowHeight);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        listRowHeight);
                row.setLayoutParams(layoutParams);
			}
			// Never return a null view
			if (row == null)
				row = new View(SearchFragment.this.getActivity());
			
			return row;
		}
	}
}
