/*
 * Drives an on-screen picker that lets the user choose which list-type news sections feed the
 * timeline. At construction it finds the filter panel, count label, background frame and grid in
 * the hosting Activity, flattens the section tree into a list of LIST sections, and binds that
 * list to the grid through the inner adapter. Each time the panel is shown, the saved selection is
 * reloaded into two lists: a working copy that item clicks toggle and a snapshot of what was
 * loaded. Hiding the panel compares the two and, if they differ, writes the selection to user
 * preferences, resets the timeline update time and notifies the Activity.
 */
package com.calvabex.timeline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.List;
import java.util.Vector;

/**
 * Needs a Context that is an Activity whose layout holds the section_filter, label2, bg_frame and
 * sectionList views; it also serves as the grid's item click listener.
 */
public class SectionFilter implements OnItemClickListener {

    /**
     * Implemented by the hosting Activity and called with true once a changed selection has been
     * saved.
     */
    public interface TimelineSettingsChangeListener {
        public void onTimelineSettingsChanged(boolean isChanged);
    }

    private Context mContext = null;
    private ViewGroup mViewParent = null;
    private TextView selectionCount = null;
    private GridView gridView;

    /**
     * Every selectable LIST section in display order; grid positions index straight into this
     * list.
     */
    private List<NewsSection> sectionList;
    /**
     * Working selection that item clicks toggle and that is written to preferences when the panel
     * hides.
     */
    private final List<NewsSection> userSectionList = new Vector<NewsSection>();
    /**
     * Snapshot of the selection as loaded when the panel was last shown, used only to detect
     * edits.
     */
    private final List<NewsSection> originalUserSectionList = new Vector<NewsSection>();
    private SectionAdapter sectionAdapter;

    /**
     * Views are looked up at once, so the Activity's layout must already be set when this runs.
     */
    public SectionFilter(Context activityContext) {
        mContext = activityContext;
        createViews();
    }
    
    /**
     * If the Activity does not implement the listener interface, the cast throws, the exception is
     * printed, and the save that called this still completes.
     */
    private void notifyTimelineSettingsChangeListener(boolean isChanged) {
        try {
            ((TimelineSettingsChangeListener)mContext).onTimelineSettingsChanged(isChanged);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The background frame is stored as the panel's tag so show() can toggle it alongside the
     * panel without another lookup.
     */
    private void createViews() {
        Activity activity = (Activity) mContext;
        mViewParent = (ViewGroup) activity.findViewById(R.id.section_filter);
        selectionCount = (TextView) mViewParent.findViewById(R.id.label2);
        View bgFrame = activity.findViewById(R.id.bg_frame);
        mViewParent.setTag(bgFrame);
        setupList();
    }

    /**
     * Example: one selected section reads "1 section selected", three read "3 sections selected",
     * and an empty list reads "0 sections selected".
     */
    private void updateSelectedCount() {
        if (userSectionList != null && userSectionList.size() != 0) {
            if (userSectionList.size() == 1) {
                selectionCount.setText(userSectionList.size() + " section selected");
            } else {
                selectionCount.setText(userSectionList.size() + " sections selected");
            }
        } else {
            selectionCount.setText("0 sections selected");
        }
    }

    /**
     * Nothing happens when the panel is already in the requested state, so repeated calls neither
     * reload nor save twice.
     */
    public void show(boolean show) {
        try {
            int visibility = show ? View.VISIBLE : View.GONE;
            int prev = mViewParent.getVisibility();
            if (prev != visibility) {
                Animation animation;
                if (show) {
                    // Both lists are cleared first because createTimelineSectionList appends to
                    // them; without this every show would duplicate the loaded entries.
                    userSectionList.clear();
                    originalUserSectionList.clear();
                    createTimelineSectionList();
                    updateSelectedCount();
                    sectionAdapter.notifyDataSetChanged();
                    gridView.setSelection(0);
                    animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
                } else {
                    // Saving happens only when the membership differs from what was loaded, so
                    // closing without edits leaves preferences and the timeline timestamp
                    // untouched.
                    if (isChanged()) {
                        saveSelection();
                    }
                    animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
                }
                // Both fade directions run for 200 ms, replacing the platform animation's own
                // length.
                animation.setDuration(200);
                mViewParent.startAnimation(animation);
                mViewParent.setVisibility(visibility);

                View bgFrame = (View) mViewParent.getTag();
                bgFrame.setVisibility(visibility);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * createSectionList must run before createTimelineSectionList, because the latter matches the
     * saved ids against sectionList.
     */
    public void setupList() {
        createSectionList();
        createTimelineSectionList();

        gridView = (GridView) ((Activity) mContext).findViewById(R.id.sectionList);
        sectionAdapter = new SectionAdapter();
        gridView.setAdapter(sectionAdapter);
        gridView.setOnItemClickListener(this);
    }

    /*
     * Returns user selected section list. If user has not selected any
     * sections, then return a default favorite sections if available.
     * 
     * If user has manually updated the list of user selected section
     * then it will be stored in preferences.
     */
    public static List<Integer> getUserSectionList(Context context) {
        // The stored value is a space-separated id list: "12 7 30 " splits into 12, 7 and 30, and
        // the trailing space adds no token because String.split drops trailing empty strings.
        UserPrefs userPrefs = new UserPrefs(context);
        String selection = userPrefs.getUserSections();
        if (!TextUtils.isEmpty(selection)) {
            String sectionIds[] = selection.split(" ");
            if (sectionIds != null && sectionIds.length > 0) {
                List<Integer> list = new Vector<Integer>();
                for (String sectionId : sectionIds) {
                    // A token that is not a number makes parseInt throw NumberFormatException out
                    // to the caller.
                    int id = Integer.parseInt(sectionId);
                    list.add(id);
                }
                return list;
            }
        } else {
            // With no stored selection, defaults are used only while the preferences report the
            // selection as never updated; otherwise null is returned.
            if (!userPrefs.hasTimelineSectionSelectionUpdated()) {
                SectionTable t = new SectionTable();
                return t.getDefaultFavoriteSectionIds();
            }
        }
        return null;
    }

    /**
     * Flattens one level of the section tree: a section with subsections adds only its LIST
     * subsections and never itself, while a section without them adds itself if it is LIST.
     * Subsections of subsections are not examined.
     */
    private void createSectionList() {
        sectionList = new Vector<NewsSection>();
        List<NewsSection> ss = SectionHandler.getSectionList();
        for (int i = 0; i < ss.size(); i++) {
            NewsSection section = ss.get(i);
            if (section.mSubSectionList != null && section.mSubSectionList.size() != 0) {
                for (int n = 0; n < section.mSubSectionList.size(); n++) {
                    NewsSection subSection = section.mSubSectionList.get(n);
                    if (subSection.mSectionType == SectionHandler.SectionType.LIST) {
                        sectionList.add(subSection);
                    }
                }
            } else {
                if (section.mSectionType == SectionHandler.SectionType.LIST) {
                    sectionList.add(section);
                }
            }
        }
    }

    /**
     * Entries follow sectionList order rather than the saved order, saved ids matching no LIST
     * section are dropped, and both lists receive the same objects.
     */
    private void createTimelineSectionList() {
        List<Integer> userSectionIds = getUserSectionList(mContext);
        if (userSectionIds != null) {
            int count = sectionList.size();
            for (int i = 0; i < count; i++) {
                NewsSection section = sectionList.get(i);
                if (userSectionIds.contains(section.mSectionId)) {
                    userSectionList.add(section);
                    originalUserSectionList.add(section);
                }
            }
        }
    }

    /**
     * Reports a change when the sizes differ or any working entry is missing from the snapshot.
     * Example: loaded A and B, user removes B and adds C; sizes are both 2 but C is not in the
     * snapshot, so the result is true. An exception leaves the result true, so it leads to a save.
     */
    private boolean isChanged() {
        boolean changed = true;
        try {
            if (userSectionList.size() == originalUserSectionList.size()) {
                int count = userSectionList.size();
                for (int i = 0; i < count; i++) {
                    NewsSection section = userSectionList.get(i);
                    if (!originalUserSectionList.contains(section)) {
                        return changed;
                    }
                }
                changed = false;
            }
        } catch (Exception e) {

        }
        return changed;
    }

    /**
     * Writes ids in working-list order, each followed by a space, so 12 and 7 become "12 7 ", the
     * format getUserSectionList splits. An empty selection stores an empty string, which
     * getUserSectionList treats like no stored value. A timestamp of 0 makes
     * TimeLine.getTimelineContent fetch every selected section.
     */
    private void saveSelection() {
        String selection = "";
        int count = userSectionList.size();
        for (int i = 0; i < count; i++) {
            NewsSection section = userSectionList.get(i);
            selection = selection + section.mSectionId + " ";
        }
        UserPrefs userPrefs = new UserPrefs(mContext);
        userPrefs.setUserSections(selection);
        userPrefs.setTimelineLastUpdated(0);
        notifyTimelineSettingsChangeListener(true);
    }

    /**
     * Positions map directly into sectionList because the adapter counts and draws from the same
     * list; each click toggles membership, then the grid redraws so the tile fill matches.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        NewsSection section = sectionList.get(position);
        if (userSectionList.contains(section)) {
            userSectionList.remove(section);
            updateSelectedCount();
        } else {
            userSectionList.add(section);
            updateSelectedCount();
        }
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Built with no backing array; getCount and getView read the enclosing sectionList instead of
     * the ArrayAdapter's own item storage.
     */
    class SectionAdapter extends ArrayAdapter<NewsSection> {

        public SectionAdapter() {
            super(mContext, -1);
        }

        @Override
        public int getCount() {
            return sectionList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item view is inflated on every call; if any step throws, the error is printed
            // and null is returned.
            View v = null;
            try {
                NewsSection section = sectionList.get(position);

                v = View.inflate(mContext, R.layout.section_filter_item, null);
                ((TextView) v.findViewById(android.R.id.text1)).setText(section.mLabel);

                // Sections with no parent label hide the secondary line.
                if (TextUtils.isEmpty(section.mParentLabel)) {
                    v.findViewById(android.R.id.text2).setVisibility(View.GONE);
                } else {
                    ((TextView) v.findViewById(android.R.id.text2)).setText(section.mParentLabel);
                }

                // The item background must be a GradientDrawable, made this item's own before it
                // is coloured. The stroke is always the app color, and the fill shows whether the
                // section is selected.
                GradientDrawable gd = (GradientDrawable) v.getBackground().mutate();
                gd.setStroke(2, MFApp.getAppColor());
                if (userSectionList.contains(section)) {
                    gd.setColor(MFApp.getAppColor());
                } else {
                    gd.setColor(Color.WHITE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return v;
        }

        class ViewHolder {
            public int position = -1;
            public TextView sectionName;
            public TextView parentName;
        }
    }
}
