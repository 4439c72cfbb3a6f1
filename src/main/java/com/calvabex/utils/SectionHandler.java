/*
 * Builds and holds, in static fields, a two-level tree of news sections from section rows (passed
 * in or read from the database), plus an optional timeline section and externally created
 * sections. It also tracks which section is current. initSections must run first: it resets the
 * list and maps each accepted top-level row to a NewsSection, with empty ad values falling back to
 * app preferences. It then attaches child rows, which inherit the parent's effective ad values,
 * and drops parents whose child rows were all filtered out. The lookup and selection methods walk
 * that tree two levels deep. Each section change sets mCurrentSection and notifies the single
 * registered listener on a new thread.
 */
package com.calvabex.utils;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.alertbar.BreakingNewsAlertBar;
import com.calvabex.database.SectionTable;
import com.calvabex.database.SectionTable.Section;
import com.calvabex.network.NetworkHelper;
import com.calvabex.timeline.TimeLine;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class SectionHandler {
	/**
	 * Top-level sections in display order. Stays null until initSections runs; before that, the
	 * lookups below hit an exception inside their try blocks and return null or do nothing.
	 */
	protected static List<NewsSection> mMainSectionList;
	
	protected static NewsSection mCurrentSection = null;
	
	/**
	 * Only one listener is held; registering another replaces the previous one.
	 */
	private static OnSectionChangeListener mOnSectionChangeListener = null;
	
	public static enum SectionType {
		UNKNOWN, LIST, SAVED, ISAY, WEBKIT, SEARCH_RESULTS, BREAKING_NEWS, PUSH_STORY, TIMELINE, EXTERNAL
	};

	public static class NewsSection implements Serializable {
		private static final long serialVersionUID = 1L;

		public static final int SEARCH_SECTION_ID = -99;
		public static final int BREAKING_NEWS_SECTION_ID = -98;
		public static int PUSH_STORY_SECTION_ID	= -97;
		
		/**
		 * Next id for external sections, counting down from -88.
		 */
		private static int lastAllocatedSectionId = -88;
		
		public int mSectionId;
		public String mLabel;
		public String mParentLabel;
		
		public SectionType mSectionType = SectionType.UNKNOWN;
		public String mUrl;

		public String mAType;
		public String mSearchTerm = null;
		
		public String mProductCode;
		public boolean mUseFeatureStory;
		public int mInlineAdFrequency;
		
		public String mDfpBannerAd;
		public String mDfpFullPageAdPortrait;
		public String mDfpFullPageAdLandscape;
		
		public String	mPrerollAdUrl;
		
		public List<NewsSection> mSubSectionList = null;
		
		/**
		 * Post-decrement returns the current value and then lowers it, so the first call gives -88
		 * and the second -89. Being static, the counter keeps going across repeated initSections
		 * calls in the same process.
		 */
		private static int getNextSectionId() {
			return lastAllocatedSectionId--;
		}

		
		/**
		 * Child sections render as "[Parent] Label"; for example, parent "Sport" with label
		 * "Football" gives "[Sport] Football".
		 */
		@Override
		public String toString() {
			if (mParentLabel == null) {
				return mLabel;
			} else {
				return '['+mParentLabel+"] "+mLabel;
			}
		}

		/**
		 * Compares ids only. As an overload taking NewsSection, it is chosen only when the
		 * argument's static type is NewsSection, so List.contains and similar calls use
		 * Object.equals instead. A null argument throws.
		 */
		public boolean equals(NewsSection s) {
			return (mSectionId == s.mSectionId);
		}

	} // End of internal classes
	
	public static interface OnSectionChangeListener {
		/**
		 * reloadContent is the loadContent flag passed to loadSection; this is called on a
		 * background thread.
		 */
		public void onSectionChanged(NewsSection section, boolean reloadContent);
	}

	// -----------------------------------------------------------------------------------------------
	//                                    P  U  B  L  I  C
	// -----------------------------------------------------------------------------------------------
	public static List<NewsSection> getSectionList() {
		// Returns the live static list, so changes made by the caller alter the shared tree.
		return mMainSectionList;
	}
	
	public static void setOnSectionChangeListener(OnSectionChangeListener listener) {
		mOnSectionChangeListener = listener;
	}
	
	/**
	 * Initialising news sections 
	 */
	public static boolean initSections(Context context, List<Section> mainSectionList) {
		try {
			// A null argument means the rows are read from the database instead.
			boolean loadSections = (mainSectionList == null);

			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
			boolean useDfpAds = appPrefs.useDfpAds();
			String dfpBannerAdPortrait = appPrefs.getDfpBannerAd(); 
			String dfpFullPageAdPortrait = appPrefs.getDfpFullPageAdPortrait();
			String dfpFullPageAdLandscape = appPrefs.getDfpFullPageAdLandscape();
			String prerollAdsUrl = appPrefs.getPrerollAdUrl();
			boolean isTablet = !MFApp.isPhone();
			
			// The list is replaced before loading, so a false return at the null check leaves it
			// empty. A later exception leaves it partly built.
			mMainSectionList = new Vector<NewsSection>(0); // Reset list
			
			if (loadSections) {
				// Load from database
				SectionTable mSectionTable = new SectionTable();
				// Rows are sorted by the order column, which is quoted because ORDER is an SQL
				// keyword.
				mainSectionList = mSectionTable.getSectionList(-1, "\"order\"");
				if (mainSectionList == null)
					return false;
			}
			
			// Load special timeline section
			NewsSection timelineSection = TimeLine.getTimelineSection(context);
			// The timeline section, when present, is added before every database section and so
			// appears first.
			if (timelineSection != null)
				mMainSectionList.add(timelineSection);
			String parentSectionLabel;
			
			int mainSectionsCount = mainSectionList.size();
			for (int i = 0; i < mainSectionsCount; i++) {
				Section section = mainSectionList.get(i);
				
				// Only rows with parentId <= 0 that are allowed on this device class become
				// top-level sections.
				if (section.getParentId() > 0 || !section.canInclude(isTablet)) // Check for top-level sections only
					continue;
				
				SectionType sectionType;
				String sectionAType = section.getSectionAType();
				
				// Types are matched case-insensitively, and rows of any other type are skipped. A
				// null type throws, which makes initSections return false.
				if (sectionAType.equalsIgnoreCase("isay"))
					sectionType = SectionType.ISAY;
				else if (sectionAType.equalsIgnoreCase("webkit"))
					sectionType = SectionType.WEBKIT;
				else if (sectionAType.equalsIgnoreCase("list"))
					sectionType = SectionType.LIST;
				else
					continue;
				
				
				NewsSection mainSection = new NewsSection();
				mainSection.mSectionId	= section.getSectionId();
				mainSection.mLabel	= section.getSectionLabel();
				mainSection.mParentLabel = null;
				mainSection.mAType = section.getSectionAType();
				mainSection.mSectionType = sectionType;
				// The URL is kept only for webkit sections or rows parsed as "whiz_rss_stories";
				// otherwise mUrl stays null.
				if ((sectionType == SectionType.WEBKIT) ||
					(section.getParserType() != null && section.getParserType().equals("whiz_rss_stories"))) {
					mainSection.mUrl = section.getSourceUri();
				}
				mainSection.mProductCode = section.getProductCode();
				mainSection.mUseFeatureStory = section.getUseFeatureStory();
				mainSection.mInlineAdFrequency = section.getInlineAdFrequency();
				
				// When DFP ads are off, the three ad fields stay null for top-level sections.
				if (useDfpAds) {
					mainSection.mDfpBannerAd = section.getDfpBannerAd();
					if (mainSection.mDfpBannerAd == null || mainSection.mDfpBannerAd.length() == 0)
						mainSection.mDfpBannerAd = dfpBannerAdPortrait;
				
					mainSection.mDfpFullPageAdPortrait = section.getDfpFullPageAdPortrait();
					if (TextUtils.isEmpty(mainSection.mDfpFullPageAdPortrait)) {
						mainSection.mDfpFullPageAdPortrait = dfpFullPageAdPortrait;
					}
					mainSection.mDfpFullPageAdLandscape = section.getDfpFullPageAdLandscape();
					if (TextUtils.isEmpty(mainSection.mDfpFullPageAdLandscape)) {
						mainSection.mDfpFullPageAdLandscape = dfpFullPageAdLandscape;
					}
				}

				// The preroll fallback to the app-wide URL applies whether or not DFP ads are on.
				mainSection.mPrerollAdUrl = section.getPrerollAdUrl();
				if (mainSection.mPrerollAdUrl == null || mainSection.mPrerollAdUrl.length() == 0)
					mainSection.mPrerollAdUrl = prerollAdsUrl;

				mMainSectionList.add(mainSection);
			}

			// Type and id are overwritten, so external sections always get EXTERNAL and a fresh
			// negative id.
			NewsSection[] xSections = MFApp.createSections();
			if (xSections != null) {
				for (NewsSection ns : xSections) {
					ns.mSectionType = SectionType.EXTERNAL;
					ns.mSectionId = NewsSection.getNextSectionId();
					mMainSectionList.add(ns);
				}
			}

			boolean haveChildren;
			boolean addSection;

			// This second pass covers the timeline and external sections too, so they also gain
			// children if any row's parentId equals their id.
			mainSectionsCount = mMainSectionList.size(); // Re-calculate after adding external sections
			for (int i = 0; i < mainSectionsCount; i++) {
				haveChildren = false;
				addSection = false;
				parentSectionLabel = mMainSectionList.get(i).mLabel;
				
				// Each parent's effective ad values are resolved once, falling back to the app
				// defaults. For example, if a child's banner, its parent's banner and the app
				// default X are empty, empty and X respectively, the child gets X.
				String parentDfpBannerAdPortrait = mMainSectionList.get(i).mDfpBannerAd;
				if (parentDfpBannerAdPortrait == null || parentDfpBannerAdPortrait.length() == 0)
					parentDfpBannerAdPortrait = dfpBannerAdPortrait;

				String parentDfpFullPageAdPortrait = mMainSectionList.get(i).mDfpFullPageAdPortrait;
				String parentDfpFullPageAdLandscape = mMainSectionList.get(i).mDfpFullPageAdLandscape;
			if ((parentDfpFullPageAdPortrait == null) || (parentDfpFullPageAdPortrait.length() == 0))
					parentDfpFullPageAdPortrait = dfpFullPageAdPortrait;
		
				if ((parentDfpFullPageAdLandscape == null) || parentDfpFullPageAdLandscape.length() == 0)
					parentDfpFullPageAdLandscape = dfpFullPageAdLandscape;

				String parentPrerollAdsUrl = mMainSectionList.get(i).mPrerollAdUrl;
				if (parentPrerollAdsUrl == null || parentPrerollAdsUrl.length() == 0)
					parentPrerollAdsUrl = prerollAdsUrl;
				
				List<NewsSection> newsSectionList = new Vector<NewsSection>(0);
				
				int sectionId = mMainSectionList.get(i).mSectionId;
				
				// The whole source list is rescanned for each parent, so the cost grows with
				// parents times rows.
				for (int j = 0; j < mainSectionList.size(); j++) {
					Section ct = mainSectionList.get(j);
					
					// haveChildren becomes true for any matching child row, even one later skipped
					// by the device or type checks.
					if (ct.getParentId() == sectionId) {
						haveChildren = true;
						if (ct.canInclude(isTablet)) { // Filter according to phone/tablet
							SectionType sectionType;
							String sectionAType = ct.getSectionAType();

							if (sectionAType.equalsIgnoreCase("isay"))
								sectionType = SectionType.ISAY;
							else if (sectionAType.equalsIgnoreCase("webkit"))
								sectionType = SectionType.WEBKIT;
							else if (sectionAType.equalsIgnoreCase("list"))
								sectionType = SectionType.LIST;
							else
								continue;

							NewsSection newsSection = new NewsSection();
							newsSection.mSectionId	= ct.getSectionId();
							newsSection.mLabel	= ct.getSectionLabel();
							newsSection.mParentLabel = parentSectionLabel;
							newsSection.mSectionType = sectionType;

							if (useDfpAds) {
								String childDfpBannerAd = ct.getDfpBannerAd();
								if (childDfpBannerAd == null || childDfpBannerAd.length() == 0)
									newsSection.mDfpBannerAd = parentDfpBannerAdPortrait;
								else
									newsSection.mDfpBannerAd = ct.getDfpBannerAd();
				
								String childDfpFullPageAdPortrait = ct.getDfpFullPageAdPortrait();
								if (TextUtils.isEmpty(childDfpFullPageAdPortrait)) {
									newsSection.mDfpFullPageAdPortrait = parentDfpFullPageAdPortrait;
								} else {
									newsSection.mDfpFullPageAdPortrait = childDfpFullPageAdPortrait;
								}
								String childDfpFullPageAdLandscape = ct.getDfpFullPageAdLandscape();
								if (TextUtils.isEmpty(childDfpFullPageAdLandscape)) {
									newsSection.mDfpFullPageAdLandscape = parentDfpFullPageAdLandscape;
								} else {
									newsSection.mDfpFullPageAdLandscape = childDfpFullPageAdLandscape;
								}
							}
							newsSection.mPrerollAdUrl = ct.getPrerollAdUrl();
							if (newsSection.mPrerollAdUrl == null || newsSection.mPrerollAdUrl.length() == 0)
								newsSection.mPrerollAdUrl = parentPrerollAdsUrl;

							newsSection.mAType = ct.getSectionAType();
							if ((sectionType == SectionType.WEBKIT) ||
								(ct.getParserType() != null && ct.getParserType().equals("whiz_rss_stories")))
								newsSection.mUrl = ct.getSourceUri();
							newsSection.mProductCode = ct.getProductCode();
							newsSection.mUseFeatureStory = ct.getUseFeatureStory();
							newsSection.mInlineAdFrequency = ct.getInlineAdFrequency();
							newsSectionList.add(newsSection);
							addSection = true;
						}
					}
				}
				
				// A parent is kept if it had no child rows or if at least one child survived. For
				// example, a parent with two tablet-only children on a phone has haveChildren true
				// and addSection false, so it is removed.
				if (!haveChildren || addSection) {
					mMainSectionList.get(i).mSubSectionList = newsSectionList;
				} else {
					// Lowering i and the count after removal stops the next element, which has
					// shifted into index i, from being skipped.
					mMainSectionList.remove(i);
					i--;
					mainSectionsCount--;
				}
			}
			
			// Timeline sections are not considered here, unlike in loadDefaultSection.
			mCurrentSection = getDefaultSection();

		} catch (Exception e) {
			// Any exception leaves mCurrentSection unchanged and the list as far as it was built.
			e.printStackTrace();
			return false;			
		}

		return true;
	}
	
	/**
	 * In case the default section is not the timeline section, downloading section contents from server immediately
	 * 
	 * @param context Context of the app
	 */
	public static void downloadFirstSectionContentIfNotTimeline(Context context) {
		NewsSection defaultSection = getDefaultSection(true);
		if (defaultSection.mSectionType != SectionType.TIMELINE) { 
			NetworkHelper.getSectionContents(context, defaultSection, false);
		}
	}

	public static NewsSection getDefaultSection() {
		return getDefaultSection(false);
	}

	/**
	 * Picks the first top-level LIST section (or TIMELINE when the flag is set). If none matches,
	 * section is left at the last element examined and used below. A section without subsections
	 * is returned as is; otherwise the first matching subsection is returned, or null if none
	 * matches. For example, given [Timeline, News(LIST, subs [Video WEBKIT, Latest LIST])], true
	 * gives Timeline and false gives Latest. An empty list gives null.
	 */
	private static NewsSection getDefaultSection(boolean showIncludeTimeline) {
		try {
			NewsSection section = null, defaultSection = null;
			int count = mMainSectionList.size();
			
			for (int i = 0; i < count; i++) {
				section = mMainSectionList.get(i);
				if (section.mSectionType == SectionType.LIST || (showIncludeTimeline && section.mSectionType == SectionType.TIMELINE))
					break;
			}
			
			if (section == null) {
				return defaultSection;
			} else if (section.mSubSectionList == null || section.mSubSectionList.size() == 0) {
				defaultSection = section;
				return defaultSection;
			}
			
			List<NewsSection> subSectionList = section.mSubSectionList;
			count = subSectionList.size();
			
			for (int i = 0; i < count; i++) {
				section = subSectionList.get(i);
				if (section.mSectionType == SectionType.LIST || (showIncludeTimeline && section.mSectionType == SectionType.TIMELINE)) {
					defaultSection = section;
					break;
				}
			}

			return defaultSection;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static NewsSection getSection(long sectionId) {
		try {
			// The breaking-news id is answered by the alert bar and is not looked up in the tree.
			if (sectionId == NewsSection.BREAKING_NEWS_SECTION_ID)
				return BreakingNewsAlertBar.getSection();
			
			// Each parent is checked before its children, and the first id match wins.
			int mCatCount = mMainSectionList.size();
			for (int i = 0; i < mCatCount; i++) {
				if (mMainSectionList.get(i).mSectionId == sectionId)
					return mMainSectionList.get(i);

				List<NewsSection> mSubCatList = mMainSectionList.get(i).mSubSectionList;
				if (mSubCatList == null)
					continue;

				int mSubCatCount = mSubCatList.size();
				for (int j = 0; j < mSubCatCount; j++)
					if (mSubCatList.get(j).mSectionId == sectionId)
						return mSubCatList.get(j);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	
	/**
	 * mCurrentSection is updated synchronously, but every call starts a new plain thread for the
	 * listener. Consecutive notifications therefore have no guaranteed order, and the listener
	 * must move any UI work to the main thread itself.
	 */
	public static void loadSection(final NewsSection section, final boolean loadContent) {
		mCurrentSection = section;
		if (mOnSectionChangeListener != null) {
			new Thread() {
				@Override
				public void run() {
					mOnSectionChangeListener.onSectionChanged(section, loadContent);
				}
			}.start();
		}
	}

	public static void loadDefaultSection(boolean loadContent) {
		// Timeline sections are eligible here, unlike in the default chosen by initSections.
		mCurrentSection = getDefaultSection(true);
		loadSection(mCurrentSection, loadContent);
	}
	
	public static void reloadCurrentSection(boolean loadContent) {
		loadSection(mCurrentSection, loadContent);
	}

	public static NewsSection getCurrentSection() {
		return mCurrentSection;
	}

	/**
	 * Always requests a content load, whereas the id-based overload passes false.
	 */
	public static void setCurrentSection(NewsSection section) {
		mCurrentSection = section;
		loadSection(mCurrentSection, true);
	}

	/**
	 * An id not present at either level changes nothing and sends no notification.
	 */
	public static void setCurrentSection(long sectionId) {
		try {
			for (int i = 0; i < mMainSectionList.size(); i++) {
				if (mMainSectionList.get(i).mSectionId == sectionId) {
					mCurrentSection = mMainSectionList.get(i);
					loadSection(mCurrentSection, false);
					return;
				}
				List<NewsSection> newsSectionList = mMainSectionList.get(i).mSubSectionList;
				if (newsSectionList == null)
					continue;
				int count = newsSectionList.size();
				for (int j = 0; j < count; j++) {
					if (newsSectionList.get(j).mSectionId == sectionId) {
						mCurrentSection = newsSectionList.get(j);
						loadSection(mCurrentSection, false);
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
