/*
 * Shows the user's saved stories as a list read from the content table, and opens a story viewer
 * when a row is tapped. The fragment builds its view once and loads the saved items into a shared
 * vector. A private adapter turns each item into a row with or without a thumbnail, a title with
 * an optional paid-content marker, and a colored timestamp. Tapping a row hands the vector and a
 * built saved section to StoryView through static setters, then starts it for a result; a
 * RESULT_OK reply reloads the list. The adapter reads contentList and mSection directly, so both
 * must be set before it is created.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedStoryFragment extends Fragment implements AdapterView.OnItemClickListener {

	public final static String TAG = "SAVED_SECTION_FRAGMENT";
	
	private ListView mListView = null;
	private TextView mTextView = null;

	private View root_view = null;
	
	private SectionHandler.NewsSection mSection = null;
	
	/**
	 * Shared by the adapter and handed to StoryView on a tap; it is replaced on each reload and
	 * may be null or empty.
	 */
	Vector<ContentTable.ContentItem> contentList = null;
	private ListArrayAdapter mListAdapter = null;
	
	/**
	 * Request code that onActivityResult matches to know the reply came from the story viewer.
	 */
	private final int SHOW_ARTICLE = 7;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached, so the saved list is queried only on the first creation;
		// later calls return the same view without re-reading the table.
		if(root_view == null) {
			root_view = inflater.inflate(R.layout.fragment_saved_story, container, false);
			initialiseUI(root_view);
		}
		return root_view;
	}

	private void initialiseUI(View view) {
		mListView = (ListView) view.findViewById(R.id.listView);
		DrawableUtils.DrawableStateList listSelector = new DrawableUtils.DrawableStateList();
		listSelector.addState(android.R.attr.state_pressed, -1, true);
		mListView.setSelector(listSelector);
		mListView.setOnItemClickListener(this);
		mTextView = (TextView) view.findViewById(R.id.textView);
		ContentTable table = new ContentTable();
		contentList = table.getSavedContentList();

		// Null and empty are treated alike by hiding the list. mSection is only built in the other
		// branch, so it stays null when nothing is saved.
		if (contentList == null || contentList.size() <= 0) {
			mListView.setVisibility(View.GONE);
		} else {
			// The section must exist before the adapter is built, because the adapter constructor
			// reads mSection to set its paid-icon flag.
			mSection = getSavedSection();
			mTextView.setVisibility(View.GONE);
			mListAdapter = new ListArrayAdapter(getActivity());
			mListView.setAdapter(new ListArrayAdapter(getActivity()));
			mListAdapter.notifyDataSetChanged();
		}		
	}

	/**
	 * Builds the section in memory rather than looking it up; its id is the string resource id.
	 * Its empty product code makes canUsePaidContentIcon return false for it.
	 */
	public SectionHandler.NewsSection getSavedSection() {
		SectionHandler.NewsSection savedSection = new SectionHandler.NewsSection();
		savedSection.mSectionId = R.string.saved_stories;
		savedSection.mLabel = getActivity().getString(R.string.saved_stories);
		savedSection.mParentLabel = null;
		savedSection.mAType = "";
		savedSection.mUrl = "";
		savedSection.mProductCode = "";
		savedSection.mUseFeatureStory = false;
		savedSection.mInlineAdFrequency = 0;
		savedSection.mSectionType = SectionHandler.SectionType.SAVED;
		return savedSection;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list and section are set statically before the activity starts, so StoryView sees
		// the whole saved list and the position extra indexes into it.
		StoryView.setContentList(contentList);
		StoryView.setSection(mSection);
		Intent intent = new Intent(getActivity(), StoryView.class);
		intent.putExtra("ContentIdPosition", position);
		intent.putExtra("timeline", false);
		startActivityForResult(intent, SHOW_ARTICLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w("", "SavedStoryFragment::onActivityResult()");
		switch (requestCode) {
		case SHOW_ARTICLE:
			// The result code is used as a signal. Only StoryView.RESULT_OK reloads the saved list
			// from the table; any other result leaves the list as it is.
			if(resultCode == StoryView.RESULT_OK) {
				// The adapter is rebuilt after the reload because its row count is captured once
				// at construction.
				ContentTable table = new ContentTable();
				contentList = table.getSavedContentList();

				if (contentList == null || contentList.size() <= 0) {
					mListView.setVisibility(View.GONE);
					mTextView.setVisibility(View.VISIBLE);
				} else {
					mTextView.setVisibility(View.GONE);
					mListAdapter = new ListArrayAdapter(getActivity());
					mListView.setAdapter(new ListArrayAdapter(getActivity()));
					mListAdapter.notifyDataSetChanged();
				}				
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Stored as the row view's tag; rowType tells getView whether a recycled view has the layout
	 * the current row needs.
	 */
	public static class ViewHolder {
		public enum RowType {FEATURE_ROW, FEATURE_ROW_LANDSCAPE, ROW_WITH_ICON, ROW_WITHOUT_ICON, GALLERY, DUMMY};
		public RowType rowType;
		public TextView desc;
		public ImageView shareButton;
		public TextView title;
		public ImageView icon;
		public ImageView contentType;
		public int position;
		public ProgressBar progressBar;
	}

	
	private class ListArrayAdapter extends ArrayAdapter<ContentTable.ContentItem> {

		private final Context mContext;

		/**
		 * Fixed from contentList's size when the adapter is created; a changed list needs a new
		 * adapter to show a new count.
		 */
		private final int count;
		private boolean canUsePaidContentIcon = false;
		private String timeZone=null;
		private final DisplayImageOptions imgOptions = Utils.getImageOptions();
			
		public ListArrayAdapter(Context context) {
			// No row layout is passed here because getView inflates one of two layouts itself.
			super(context, -1);
			mContext = context;
			canUsePaidContentIcon = canUsePaidContentIcon(mSection);
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(getActivity());
			timeZone = appPrefs.getTimezone();
			count = contentList != null ? contentList.size() : 0;
		}

		/**
		 * Returns true only when the section has a product code that is neither empty nor the
		 * literal "null", and either the forcePaidContentIcon resource is true or a login URL is
		 * stored that is neither empty nor "null". Example: a product code of "" gives false
		 * whatever the other settings are.
		 */
		private boolean canUsePaidContentIcon(SectionHandler.NewsSection section) {
			boolean ppvEnabled = false;
			if (section != null && section.mProductCode != null && section.mProductCode.length() > 0 && !section.mProductCode.equalsIgnoreCase("null")) {
				
				if(getResources().getBoolean(R.bool.forcePaidContentIcon)) {
					ppvEnabled = true;
				} else {
					ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(getActivity());
					String loginURL = appPrefs.getLoginUrl();
					if (loginURL != null && loginURL.length() > 0 && !loginURL.equalsIgnoreCase("null")) {
						ppvEnabled = true;
					}
				}
			}
			return ppvEnabled;
		}

		@Override
		public int getCount() {
			return count;
		}
		
		@Override
		public ContentTable.ContentItem getItem(int position) {
			return contentList.get(position);
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Null entries are disabled so they cannot be clicked.
			if (contentList.get(position) == null)
				return false;
			else
				return super.isEnabled(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View v = null;
			boolean isIconAvailable=false;
			try {
				ContentTable.ContentItem lstItem = getItem(position);
				String icon_path = lstItem.getIconPath();
				String mediaJson = null;
				
				boolean isVideo = false;
				// With no icon path, the first entry of the item's media JSON is used. For a video
				// or audio type, its thumbnail is used and the row is marked as video. For any
				// other type, its media field is used. A parse failure is printed and leaves
				// icon_path unchanged.
				if(icon_path == null || icon_path.length() == 0 || icon_path.equalsIgnoreCase("null")) {
					mediaJson = lstItem.getMediaList();
					if(mediaJson != null) {
						try {
							JSONArray media = new JSONArray(mediaJson);
							if(media != null && media.length() > 0 && !media.isNull(0)) {
								JSONObject content = media.getJSONObject(0);
								String type = content.optString("type");
								if(type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
									icon_path = content.optString("thumbnail");
									isVideo = true;
								} else {
									icon_path = content.optString("media");
								}								
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				
				// Whether an icon exists decides which of the two row layouts is used.
				isIconAvailable = !TextUtils.isEmpty(icon_path) && !icon_path.equalsIgnoreCase("null"); 
				if (isIconAvailable) {
					// A recycled view is reused only if its tag holds a holder of the same row
					// type; otherwise a fresh row is inflated.
					if(convertView != null) {
						holder = (ViewHolder) convertView.getTag();
						if(holder == null || holder.rowType != ViewHolder.RowType.ROW_WITH_ICON) {
							holder = null;
						} else {
							v = convertView;
						}
					}
					
					if(v == null) {
						v = View.inflate(getActivity(), R.layout.section_front_row_with_icon, null);
						holder = new ViewHolder();
						holder.rowType = ViewHolder.RowType.ROW_WITH_ICON;
						holder.title = (TextView)v.findViewById(R.id.title);
						holder.desc = (TextView)v.findViewById(R.id.description);
						holder.icon = (ImageView)v.findViewById(R.id.icon);
						holder.contentType = (ImageView)v.findViewById(R.id.type);
						v.setTag(holder);
					}
					ImageLoader.getInstance().displayImage(icon_path, holder.icon, imgOptions);
					// The content-type marker shows when the image came from a video or audio
					// entry, or when the item's own type is video or audio.
					if(isVideo || lstItem.getType().equals("video") || lstItem.getType().equals("audio")) {
						holder.contentType.setVisibility(View.VISIBLE);
					} else {
						holder.contentType.setVisibility(View.GONE);
					}					
					
				} else {
					if(convertView != null) {
						holder = (ViewHolder) convertView.getTag();
						if(holder == null || holder.rowType != ViewHolder.RowType.ROW_WITHOUT_ICON) {
							holder = null;
						} else {
							v = convertView;
						}
					}
					
					if(v == null) {
						v = View.inflate(getActivity(), R.layout.section_front_row_without_icon, null);
						holder = new ViewHolder();
						holder.rowType = ViewHolder.RowType.ROW_WITHOUT_ICON;
						holder.title = (TextView)v.findViewById(R.id.title);
						holder.desc = (TextView)v.findViewById(R.id.description);
						v.setTag(holder);
					}
				}
				// Light text is used only on the first row of a section that is neither saved nor
				// search results and that has an icon. For this fragment's SAVED section, every
				// row gets black and dark gray.
				if((mSection.mSectionType != SectionHandler.SectionType.SAVED && mSection.mSectionType != SectionHandler.SectionType.SEARCH_RESULTS) && position == 0 && isIconAvailable) {
					holder.title.setTextColor(Color.WHITE);
					holder.desc.setTextColor(Color.LTGRAY);
				} else {
					holder.title.setTextColor(Color.BLACK);
					holder.desc.setTextColor(Color.DKGRAY);
				}
				
				if(holder.title != null && lstItem.getTitle() != null) {
					String strTitle = lstItem.getTitle();
					strTitle = Utils.stripHTMLTags(strTitle);
					// In the saved section, each paid item re-checks the flag against its own
					// section. The result is stored in the adapter field, so it also applies to
					// later rows.
					if((canUsePaidContentIcon || mSection.mSectionType == SectionHandler.SectionType.SAVED) && lstItem.isPaid()) {
						if(mSection.mSectionType == SectionHandler.SectionType.SAVED) {
							SectionHandler.NewsSection new_section = SectionHandler.getSection(lstItem.getSectionID());
							canUsePaidContentIcon = canUsePaidContentIcon(new_section);
						}
						if(canUsePaidContentIcon) {
							ImageSpan paidContent  = new ImageSpan(SavedStoryFragment.this.getActivity(), R.drawable.paid_content);
							// The two leading spaces let the span replace the first character with
							// the paid drawable, while the second leaves a gap before the title.
							SpannableString ss = new SpannableString("  " + strTitle);
							ss.setSpan(paidContent, 0, 1, 0);
							holder.title.setText(ss);
						} else {
							holder.title.setText(strTitle);
						}
					} else {
						holder.title.setText(strTitle);
					}
				}

				Timestamp date = lstItem.getPubDate();
				if(holder.desc != null && date != null) {
					int textColor = 0;
					// The date is shifted to the configured time zone only when the section URL is
					// null. The saved section's URL is an empty string, so this shift is skipped
					// here.
					if(mSection.mUrl == null) {
						if(timeZone!=null && timeZone.length() > 0)
							date = ArticleTimeStamp.convertToLocalTime(date,timeZone);
					}
					// The helper's color string is parsed here; a string Color cannot parse throws
					// and is caught below, leaving the row partly filled.
					textColor = Color.parseColor(ArticleTimeStamp.getTimeStampColor(mContext, date));
					String desc = Utils.stripHTMLTags(ArticleTimeStamp.getTimeStamp(mContext, date, false));
					holder.desc.setText(desc);
					holder.desc.setTextColor(textColor);
				}				
				holder.position = position;				
			} catch (Exception e) {
				// Any failure while filling a row is printed instead of thrown, so one bad item
				// does not stop the list from drawing.
				e.printStackTrace();
			}
			
			if(v == null) {
				Log.w("MFApp", "Something went wrong here...");
			} else {
				// Every row gets the same fixed height from the savedSectionRowHeight dimension,
				// whichever layout was inflated.
				int currentListSectionRowHeight = (int) getResources().getDimension(R.dimen.savedSectionRowHeight);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, currentListSectionRowHeight);
				v.setLayoutParams(lp);
			}
			
			// Fall back to an empty view so the list never receives null
			if(v == null) {
				v = new View(getActivity());
			}
			return v;
		}
	}
}
