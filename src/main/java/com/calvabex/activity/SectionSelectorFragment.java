/*
 * Presents news sections as a two-level menu in a ViewSwitcher. Picking a parent that has
 * sub-sections slides in its child list, and picking any leaf dispatches it by section type.
 * setCurrentSection turns SectionHandler's current section into static parent and child indices,
 * which both adapters read to highlight the active row. The parent ListView's tag holds the index
 * of the parent whose children are shown, or null. That tag links click handling, the back-button
 * label and child highlighting.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;

import java.util.List;

public class SectionSelectorFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "SECTION_SELECTOR_FRAGMENT";

	/**
	 * Inflated once and kept, so later onCreateView calls return the same view tree with its lists
	 * and adapters instead of rebuilding them.
	 */
	private View mViewParent = null;
	private ViewSwitcher mSectionSelector = null;
	private ListView mParentListView;
	private ListView mChildListView;
	private ParentSectionAdapter mParentAdapter;
	private ChildSectionAdapter mChildAdapter;
	protected List<NewsSection> mMainSectionList;
	/**
	 * Static, so these indices outlive this instance and are shared by every instance; only a
	 * match in setCurrentSection rewrites them.
	 */
	private static int mParentIndex = 0;
	private static int mChildIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View returnView;
		if (mViewParent != null) {
			returnView = mViewParent;
		}
		else {
			mViewParent = inflater.inflate(R.layout.section_selector, container, false);
			mSectionSelector = (ViewSwitcher) mViewParent.findViewById(R.id.sectionSelector);
			mSectionSelector.findViewById(R.id.back).setOnClickListener(this);
			// Any failure while filling the lists is printed, and the partly built view is still
			// returned; an empty section list, for example, makes get(0) throw.
			try {

				// Get current section from section handler
				setCurrentSection();

				// Parent section list view setup
				mParentListView = (ListView) mViewParent.findViewById(android.R.id.list);
				mParentAdapter = new ParentSectionAdapter(getActivity());
				mParentAdapter.addAll(mMainSectionList);
				mParentListView.setAdapter(mParentAdapter);
				mParentListView.setOnItemClickListener(this);

				// Child section list view setup
				mChildListView = (ListView) mViewParent.findViewById(R.id.childList);
				mChildAdapter = new ChildSectionAdapter(getActivity());
				mChildListView.setAdapter(mChildAdapter);
				mChildListView.setOnItemClickListener(this);

				mParentListView.setSelector(R.drawable.bg_visible_selection);
				mChildListView.setSelector(R.drawable.bg_visible_selection);

				// Tag the parent list with the first section if it has sub-sections
				List<NewsSection> sectionList = mMainSectionList.get(0).mSubSectionList;
				// The tag starts at 0 only when the first section has children, so child
				// highlighting compares against parent 0 until a parent is clicked. A null tag
				// makes ChildSectionAdapter fall back to mParentIndex.
				if (sectionList != null && sectionList.size() > 0) {
					mParentListView.setTag(0);
				}
				else {
					mParentListView.setTag(null);
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}
			returnView = mViewParent;
		}
		return returnView;
	}

	@Override
	public void onClick(View view) {

		// Back button from child section list
		if (view.getId() == R.id.back) {
			// These slide directions are the reverse of the ones in handleParentSectionClick, so
			// the parent list comes back in from the left.
			mSectionSelector.setInAnimation(getActivity(), R.anim.slide_left_middle);
			mSectionSelector.setOutAnimation(getActivity(), R.anim.slide_middle_to_right);
			mSectionSelector.showPrevious();
		}
	}

	/**
	 * A match on parent i gives (i, 0) and stops the scan, and a match on child j of parent i
	 * gives (i, j). The inner break leaves only the child loop, so the scan goes on through the
	 * remaining parents. With no match, the static indices keep their earlier values. Example: the
	 * third child of the second parent yields mParentIndex 1 and mChildIndex 2.
	 */
	private void setCurrentSection() {

		// All sections
		mMainSectionList = SectionHandler.getSectionList();
		NewsSection section = SectionHandler.getCurrentSection();
		for (int i = 0; i < mMainSectionList.size(); i++) {
			NewsSection parentSection = mMainSectionList.get(i);
			if (parentSection.equals(section)) {
				mParentIndex = i;
				mChildIndex = 0;
				break;
			}
			else {
				List<NewsSection> childList = parentSection.mSubSectionList;
				if (childList != null && childList.size() > 0) {
					for (int j = 0; j < childList.size(); j++) {
						NewsSection childSection = childList.get(j);
						if (childSection.equals(section)) {
							mParentIndex = i;
							mChildIndex = j;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Logs the choice to both analytics services, then branches on type. LIST and TIMELINE go back
	 * through the activity and have SectionHandler load the section; ISAY opens the ISay dialog;
	 * WEBKIT starts Webkit with the URL and label; EXTERNAL goes to MFApp. Returns true only for
	 * LIST and TIMELINE.
	 */
	private boolean loadSection(NewsSection section) {
		boolean sectionLoaded = false;
		Log.w("", "SectionSelectorFragment::loadSection()");
		Analytics.logEvent("Section Selected", "Selection", section.mLabel);
		WhizGoogleAnalytics.logScreenView(section.mLabel, section.mLabel, null, null);

		// New section requested
		if (section.mSectionType == SectionType.LIST || section.mSectionType == SectionType.TIMELINE) {
			// Return to article list/Timeline fragment
			getActivity().onBackPressed();
			SectionHandler.loadSection(section, false);
			sectionLoaded = true;
		}
		// ISay section activity
		else if (section.mSectionType == SectionType.ISAY) {
			ISay isay = new ISay();
			isay.show(getFragmentManager(), ISay.TAG);
		}
		// Link
		else if (section.mSectionType == SectionType.WEBKIT) {
			Intent intent = new Intent(getActivity(), Webkit.class);
			intent.putExtra("WebKitUrl", section.mUrl);
			intent.putExtra("Title", section.mLabel);
			intent.putExtra("WebkitSection", true);
			// If a Webkit activity is already in the task, the activities above it are closed
			// instead of a new one being stacked on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// External section
		else if (section.mSectionType == SectionType.EXTERNAL) {
			MFApp.onSectionSelected(section);
		}

		// Boolean to check if section is loaded
		return sectionLoaded;
	}

	/**
	 * Reads the parent index from the list tag, which the caller must set first. A null tag makes
	 * the Integer unboxing throw, and the exception is printed, leaving the back label and child
	 * list unchanged.
	 */
	private void setupChildSectionList(List<NewsSection> sectionList) {

		try {
			// Get parent index
			int parentIndex = (Integer) mParentListView.getTag();
			// Set back button title to the parent section label
			Button back = (Button) mSectionSelector.findViewById(R.id.back);
			String backText = mMainSectionList.get(parentIndex).mLabel;
			back.setText(backText);
			// Fill child list
			mChildAdapter.clear();
			// Clearing first means the child list never mixes two parents' entries.
			mChildAdapter.addAll(sectionList);
			mChildAdapter.notifyDataSetChanged();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A parent with a non-empty sub-section list stores its position in the tag before
	 * setupChildSectionList reads it, then slides the child list in. A leaf parent clears the tag
	 * and is loaded at once.
	 */
	private void handleParentSectionClick(int position) {
		List<NewsSection> subSection = mMainSectionList.get(position).mSubSectionList;
		if (subSection != null && subSection.size() > 0) {
			// Update parent tag
			mParentListView.setTag(position);

			// Update & Show child list
			setupChildSectionList(subSection);

			// Show animation
			mSectionSelector.setInAnimation(getActivity(), R.anim.slide_right_to_middle);
			mSectionSelector.setOutAnimation(getActivity(), R.anim.slide_middle_to_left);
			mSectionSelector.showNext();
		}
		else {
			mParentListView.setTag(null);

			// Direct selection from parent-child ListView
			loadSection(mParentAdapter.getItem(position));
		}
	}

	private void handleChildSectionClick(int position) {

		// Child section click
		loadSection(mChildAdapter.getItem(position));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mParentListView) {
			handleParentSectionClick(position);
		}
		else if (parent == mChildListView) {
			handleChildSectionClick(position);
		}
	}

	private class ParentSectionAdapter extends ArrayAdapter<NewsSection> {

		public ParentSectionAdapter(Context context) {
			// The -1 resource is never inflated, because getView is overridden; each row is
			// inflated anew without reusing convertView.
			super(context, -1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = View.inflate(getActivity(), R.layout.section_selector_group_item, null);
			try {
				NewsSection item = getItem(position);
				TextView label = (TextView) v.findViewById(R.id.label);
				label.setBackgroundColor(Color.TRANSPARENT);
				label.setText(item.mLabel);
				List<NewsSection> subSection = item.mSubSectionList;
				// The arrow is hidden for a null or empty sub-section list, which the click handler
				// treats as a leaf.
				if (subSection == null || subSection.size() == 0)
					v.findViewById(R.id.hasChildren).setVisibility(View.INVISIBLE);
				if (position == mParentIndex) {
					v.setBackgroundResource(R.drawable.bg_selected_section);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}
	}

	private class ChildSectionAdapter extends ArrayAdapter<NewsSection> {

		public ChildSectionAdapter(Context context) {
			super(context, -1);
		}

		/**
		 * A null tag fails the unboxing, so the index falls back to mParentIndex.
		 */
		private int getParentIndex() {
			int parentIndex;
			try {
				parentIndex = (Integer) mParentListView.getTag();
			}
			catch (Exception e) {
				parentIndex = mParentIndex;
			}
			return parentIndex;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = View.inflate(getActivity(), R.layout.section_selector_group_item, null);
			try {
				TextView label = (TextView) v.findViewById(R.id.label);
				label.setBackgroundColor(Color.TRANSPARENT);
				NewsSection item = getItem(position);
				label.setText(item.mLabel);
				v.findViewById(R.id.hasChildren).setVisibility(View.INVISIBLE);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// A child row is highlighted only under the current parent: with mParentIndex 1 and
			// mChildIndex 2, row 2 is marked under parent 1, but no row is marked under parent 3.
			if (getParentIndex() == mParentIndex && position == mChildIndex) {
				v.setBackgroundResource(R.drawable.bg_selected_section);
			}
			return v;
		}
	}

}
