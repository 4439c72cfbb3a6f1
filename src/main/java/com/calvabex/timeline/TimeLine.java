/*
 * Builds the merged timeline from the sections chosen through SectionFilter. getTimelineSection
 * lazily builds one TIMELINE-typed NewsSection from JSON stored in app preferences and keeps it in
 * a static field for reuse. getTimelineContentFromCache merges the stored database items for each
 * selected section, while getTimelineContent fetches the sections that are due from the network,
 * reads the rest from the database, and records the time when any download returned items. Both
 * paths drop duplicate items, keeping the first, and sort the result by ContentItem's natural
 * ordering.
 */
package com.calvabex.timeline;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.network.JsonParser;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class TimeLine {
    /**
     * Set on the first call that gets past JSON parsing and returned as is afterwards, so later
     * changes to the stored JSON or ad preferences are not read while it is set.
     */
    private static NewsSection timelineNewsSection = null;
    
    /**
     * Mirrors getUserSectionList without parsing ids: loading is allowed when any selection string
     * is stored, or when none is stored, the selection is not marked updated and default favourite
     * ids exist.
     */
    public static boolean canLoadTimeline(Context context) {
        boolean canLoad = true;
        UserPrefs userPrefs = new UserPrefs(context);
        String selection = userPrefs.getUserSections();
        if (TextUtils.isEmpty(selection)) {
            if (!userPrefs.hasTimelineSectionSelectionUpdated()) {
                SectionTable t = new SectionTable();
                Vector<Integer> sectionIds = t.getDefaultFavoriteSectionIds();
                if (sectionIds == null) {
                    canLoad = false;
                }
            } else {
                canLoad = false;
            }
        }
        return canLoad;
    }

    /**
     * Returns the cached section when present; otherwise null if no timeline JSON is stored or
     * reading it throws.
     */
    public static NewsSection getTimelineSection(Context context) {
        NewsSection section = null;
        if (timelineNewsSection != null) {
            section = timelineNewsSection;
        } else {
            AppPrefs appPrefs = new AppPrefs(context);
            String timelineJsonString = appPrefs.getTimelineJSONString();
            if (!TextUtils.isEmpty(timelineJsonString)) {
                try {
                    JSONObject timelineJsonObject = new JSONObject(timelineJsonString);
                    SectionTable.Section timelineSection = JsonParser.readSectionJson(timelineJsonObject);
                    
                    // App-wide ad values are read first so they can fill any ad field the section
                    // JSON leaves null or empty.
                    boolean useDfpAds = appPrefs.useDfpAds();
                    String dfpBannerAd = appPrefs.getDfpBannerAd();
                    String dfpFullPageAdLandscape = appPrefs.getDfpFullPageAdLandscape();
                    String dfpFullPageAdPortrait = appPrefs.getDfpFullPageAdPortrait();
                    String prerollAdUrl = appPrefs.getPrerollAdUrl();
                    
                    timelineNewsSection = new NewsSection();
                    timelineNewsSection.mSectionId = timelineSection.getSectionId();
                    timelineNewsSection.mLabel = timelineSection.getSectionLabel();
                    timelineNewsSection.mParentLabel = null;
                    timelineNewsSection.mAType = timelineSection.getSectionAType();
                    timelineNewsSection.mSectionType = SectionType.TIMELINE;
                    timelineNewsSection.mUrl = null;
                    timelineNewsSection.mProductCode = timelineSection.getProductCode();
                    timelineNewsSection.mUseFeatureStory = false;
                    timelineNewsSection.mInlineAdFrequency = timelineSection.getInlineAdFrequency();
                    
                    // The three DFP fields are filled only when DFP ads are enabled, each taking
                    // the section's value and falling back to the app-wide one when that is null
                    // or empty.
                    if(useDfpAds) {
                        timelineNewsSection.mDfpBannerAd = timelineSection.getDfpBannerAd();
                        if(timelineNewsSection.mDfpBannerAd == null || timelineNewsSection.mDfpBannerAd.length() == 0) {
                            timelineNewsSection.mDfpBannerAd = dfpBannerAd;
                        }
                        
                        timelineNewsSection.mDfpFullPageAdPortrait = timelineSection.getDfpFullPageAdPortrait();
                        if(TextUtils.isEmpty(timelineNewsSection.mDfpFullPageAdPortrait)) {
                            timelineNewsSection.mDfpFullPageAdPortrait = dfpFullPageAdPortrait;
                        }
                        
                        timelineNewsSection.mDfpFullPageAdLandscape = timelineSection.getDfpFullPageAdLandscape();
                        if(TextUtils.isEmpty(timelineNewsSection.mDfpFullPageAdLandscape)) {
                            timelineNewsSection.mDfpFullPageAdLandscape = dfpFullPageAdLandscape;
                        }
                    }
                    // The preroll URL is resolved whatever the DFP flag says, with the same
                    // section-first, app-wide fallback rule.
                    timelineNewsSection.mPrerollAdUrl = timelineSection.getPrerollAdUrl();
                    if(timelineNewsSection.mPrerollAdUrl == null || timelineNewsSection.mPrerollAdUrl.length() == 0) {
                        timelineNewsSection.mPrerollAdUrl = prerollAdUrl;
                    }
                    section = timelineNewsSection;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return section;
    }

    /*
     * Returns contents for user selected sections from cache.
     */
    public static Vector<ContentItem> getTimelineContentFromCache(Context context) {
        // Stays null when there is no selection, which callers can tell apart from an empty list
        // for a selection with no cached items.
        Vector<ContentItem> v = null;
        Vector<ContentItem> mergedContentList = new Vector<ContentItem>();
        List<Integer> userSectionIds = SectionFilter.getUserSectionList(context);
        if (userSectionIds != null) {
            ContentTable dbContent = new ContentTable();

            int count = userSectionIds.size();
            for (int i = 0; i < count; i++) {
                int sectionId = userSectionIds.get(i);
                // Sections are read in selection order; ids with no stored items add nothing.
                Vector<ContentItem> list = dbContent.getAllContentList(sectionId, false);
                if (list != null && list.size() > 0) {
                    mergedContentList.addAll(list);
                }
            }
            // LinkedHashSet keeps the first of any items that are equal under ContentItem's equals
            // and hashCode, so an item returned for two sections appears once; the sort then
            // applies ContentItem's compareTo.
            v = new Vector<ContentTable.ContentItem>(new LinkedHashSet<ContentItem>(mergedContentList));
            Collections.sort(v);
        }
        return v;
    }

    /*
     * Downloads latest content for user selected sections when forced, when the
     * timeline was never updated, or when a section's update interval has elapsed,
     * and returns the merged, sorted result.
     */
    public static Vector<ContentItem> getTimelineContent(Context context, boolean forceRefresh) {
        Vector<ContentItem> v = null;
        Vector<ContentItem> mergedContentList = new Vector<ContentItem>();
        List<Integer> userSectionIds = SectionFilter.getUserSectionList(context);
        if (userSectionIds != null) {
            UserPrefs userPrefs = new UserPrefs(context);
            // A value of 0 or less, as saveSelection writes, makes every section due.
            long timelineLastUpdated = userPrefs.getTimelineLastUpdated();
            boolean downloaded = false;
            int count = userSectionIds.size();
            for (int i = 0; i < count; i++) {
                int sectionId = userSectionIds.get(i);
                Vector<ContentItem> contentList = null;
                // Example: with forceRefresh false and a positive timestamp, a section is fetched
                // only if its own last-update time is 0 or less or Utils.isUpdateNeeded reports it
                // due; with a timestamp of 0 every section is fetched.
                boolean needsFetch = forceRefresh || timelineLastUpdated <= 0;
                if (!needsFetch) {
                    SectionTable dbSection = new SectionTable();
                    long sectionLastUpdated = dbSection.getLastUpdated(sectionId);
                    needsFetch = sectionLastUpdated <= 0 || Utils.isUpdateNeeded(sectionLastUpdated);
                }
                if (needsFetch) {
                    NewsSection section = SectionHandler.getSection(sectionId);
                    Vector<ContentItem> newContentList = null;
                    // Sections unknown to SectionHandler or of type WEBKIT are never fetched, and
                    // since they were due they skip the database read too, adding no items.
                    if (section != null && section.mSectionType != SectionType.WEBKIT) {
                        newContentList = NetworkHelper.getSectionContents(MFApp.getMFAppContext(), section, false);
                    }
                    // Only a non-empty download sets downloaded, which later stamps the timeline
                    // update time.
                    if (newContentList != null && newContentList.size() > 0) {
                        contentList = newContentList;
                        downloaded = true;
                    } 
                } else {
                    // A section still within its update interval adds its cached items.
                    contentList = new ContentTable().getAllContentList(sectionId, false);
                }
                // Sections whose fetch returned nothing add no items.
                if (contentList != null && contentList.size() > 0) {
                    mergedContentList.addAll(contentList);
                }
            }
            // The timestamp moves only if some section downloaded items, so a pass where every
            // fetch came back empty keeps the old value, and a 0 written by saveSelection keeps
            // forcing full fetches.
            if(downloaded) {
                UserPrefs prefs = new UserPrefs(context);
                long now = new Date().getTime();
                prefs.setTimelineLastUpdated(now);
            }
            // Same first-occurrence de-duplication and natural-order sort as the cache path.
            v = new Vector<ContentTable.ContentItem>(new LinkedHashSet<ContentItem>(mergedContentList));
            Collections.sort(v);
        }
        return v;
    }
}
