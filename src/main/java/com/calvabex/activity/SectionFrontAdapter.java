/*
 * Turns the shared section list in SectionFront.mContentList into list rows of one to three cells.
 * Row 0 can be a wide feature row, and DFP banner views and one native content ad are placed into
 * containers inside the rows. The constructor reads config integers, creates the banner views,
 * picks timeline or standard layouts and fixes the row count. getView reuses a recycled row only
 * when its ViewHolder has the matching row type, moves the ad views out of their previous parent,
 * then fills each column through createCell. SectionFront's static section and list must be set
 * before construction, and the Context must be a SectionFront activity, since it is cast for
 * clicks and ads.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.ads.AdUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.List;

public class SectionFrontAdapter extends ArrayAdapter<ContentTable.ContentItem> {
	/**
	 * Number of banner views created and rotated; getAdIndex cycles banner rows through views 0 to
	 * 4, so up to five ad rows can hold distinct views at once.
	 */
	private static final int MAX_ADS = 5;

	/**
	 * Number of list rows, not items; it is set only in the constructor, so later changes to
	 * mContentList do not change it.
	 */
	private int count;
	private final int numColumns;
	private boolean useFeatureRow = false;
	private final Context mContext;
	private boolean useTimelineLayout = true;
	private boolean canUsePaidContentIcon = false;
	private boolean usePaidContentIcon = false;
	/**
	 * Rows between banners; zero or less disables banners, and adView then stays null.
	 */
	private int adFrequency;
	/**
	 * Zero-based row positions for the native ad. A config value of 0 becomes -1, which matches no
	 * position and turns that slot off.
	 */
	private int nativeAd1;
	private int nativeAd2;
	private int layoutResId;
	private int featureRowLayoutResId;
	private PublisherAdView adView[];
	private String timeZone = null;
	private NativeContentAd nativeContentAd;
	/**
	 * Zero-based; keeps its default 0 when banners are disabled, which is why row-0 code also
	 * checks adView for null.
	 */
	private int firstAdRowIndex;
	private final DisplayImageOptions imgOptions = Utils.getImageOptions();
	/**
	 * Single native ad view, created once when the ad loads and moved between rows as they are
	 * bound.
	 */
	private NativeContentAdView nativeAdView = null;

	public SectionFrontAdapter(Context context, int numColumns, boolean useFeatureRow) {
		// The -1 resource is never inflated by the base class because getView is overridden; rows
		// come from SectionFront.mContentList, not from ArrayAdapter storage.
		super(context, -1);
		mContext = context;
		this.numColumns = numColumns;
		// Subtracting 1 turns the 1-based config row number into a list position.
		nativeAd1 = context.getResources().getInteger(R.integer.nativeAd1) - 1;
		nativeAd2 = context.getResources().getInteger(R.integer.nativeAd2) - 1;

		adFrequency = context.getResources().getInteger(R.integer.adFrequency);
		if (adFrequency > 0) {
			adView = new PublisherAdView[MAX_ADS];

			// Each slot gets its own banner for the current section, because a view can only sit
			// in one row at a time.
			for (int i = 0; i < MAX_ADS; i++) {
				adView[i] = AdUtils.getDFPBannerAd((Activity) mContext, SectionFront.mSection);
			}
			firstAdRowIndex = context.getResources().getInteger(R.integer.firstAdRowNumber) - 1;
		}
		// Starts the native ad request early so it may be ready by the time its row is bound.
		loadNativeAd();

		// Starts from the viewed section, but createCell overwrites this field with the result for
		// each item's own section.
		canUsePaidContentIcon = canUsePaidContentIcon(SectionFront.mSection);
		usePaidContentIcon = mContext.getResources().getBoolean(R.bool.usePaidContentIcon);
		ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(mContext);
		timeZone = appPrefs.getTimezone();

		// A feature row also needs the first item to have an icon; the list must be non-empty here
		// or get(0) throws.
		if (useFeatureRow && SectionFront.mSection.mUseFeatureStory) {
			ContentTable.ContentItem lstItem = SectionFront.mContentList.get(0);

			this.useFeatureRow = !TextUtils.isEmpty(lstItem.getIconPath());
		}
		useTimelineLayout = shallUseTimelineUI();
		if (useTimelineLayout) {
			layoutResId = R.layout.timeline_row;
			featureRowLayoutResId = R.layout.timeline_feature_row;
		} else {
			layoutResId = R.layout.section_front_row;
			featureRowLayoutResId = R.layout.section_front_feature_row;
		}

		// Rounds the item count up to whole rows. Example: 7 items, 3 columns gives 7→9, 9/3 = 3
		// rows. With 2 columns and a feature row, 7+1 = 8, 8/2 = 4, because the feature item fills
		// row 0 alone. Here useFeatureRow is the constructor parameter, which shadows the field.
		if (SectionFront.mContentList != null) {
			count = SectionFront.mContentList.size();
			if (numColumns > 1) {
				if (useFeatureRow) {
					if (numColumns == 2)
						count++;
					while (count % numColumns > 0) {
						count++;
					}
					count = count / numColumns;
				} else {
					while (count % numColumns > 0) {
						count++;
					}
					count = count / numColumns;
				}
			}
		}
	}

	/**
	 * On phones the result depends only on the first item's type (photo, video or audio, any
	 * case). On other devices every path ends in false, whether or not all items have icons.
	 */
	private boolean shallUseTimelineUI() {
		if (!MFApp.isPhone()) {
			int count = SectionFront.mContentList.size();

			for (int i = 0; i < count; ++i) {
				ContentTable.ContentItem item = SectionFront.mContentList.get(i);
				if (TextUtils.isEmpty(item.getIconPath())) {
					return false;
				}
			}
		} else {
			String itemType = SectionFront.mContentList.get(0).getType();
			if (!TextUtils.isEmpty(itemType)) {
				if (itemType.equalsIgnoreCase("photo")
						|| itemType.equalsIgnoreCase("video")
						|| itemType.equalsIgnoreCase("audio")) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * False for a null section or a product code that is empty or the literal "null". Otherwise
	 * true if the forcePaidContentIcon resource is set, or if a login URL is set that is non-empty
	 * and not "null".
	 */
	private boolean canUsePaidContentIcon(SectionHandler.NewsSection cs) {
		if (cs == null || cs.mProductCode == null || cs.mProductCode.length() <= 0
				|| cs.mProductCode.equalsIgnoreCase("null")) {
			return false;
		}

		if (mContext.getResources().getBoolean(R.bool.forcePaidContentIcon)) {
			return true;
		}

		ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(mContext);
		String loginUrl = appPrefs.getLoginUrl();
		if (loginUrl != null && loginUrl.length() > 0 && !loginUrl.equalsIgnoreCase("null")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * Maps a row and column to a content index as numColumns*position + cellNumber. In two-column
	 * feature layouts, row 0 holds only the feature item, so later rows step back one: row 1, cell
	 * 0 gives 2-1 = 1. Returns false when the index is past the end.
	 */
	private boolean createCell(int position, int cellNumber, View v, Utils.ViewHolder holder) {

		int contentIndex = (numColumns * position) + cellNumber;
		if (position > 0 && useFeatureRow && numColumns == 2) {
			contentIndex--;
		}

		boolean createdCell;

		if (contentIndex >= SectionFront.mContentList.size()) {
			// A single-column cell is removed with GONE, while grid cells stay INVISIBLE so the
			// remaining columns keep their width.
			v.setVisibility(numColumns == 1 ? View.GONE : View.INVISIBLE);
			createdCell = false;
		} else {

			v.setVisibility(View.VISIBLE);
			// The tag carries the content index for SectionFront's click handler.
			v.setTag(contentIndex);
			v.setOnClickListener((SectionFront) mContext);

			ContentTable.ContentItem lstItem = SectionFront.mContentList.get(contentIndex);

			View cell;
			String iconPath = lstItem.getIconPath();
			boolean isIconAvailable = !TextUtils.isEmpty(iconPath)
					&& !iconPath.equalsIgnoreCase("null");

			if (isIconAvailable) {

				// On row 0 the fields are looked up in the given view itself. Other rows toggle
				// their with-image and without-image sub-cells and hide the unused one.
				if (position > 0) {
					v.findViewById(R.id.cellWithoutImage).setVisibility(View.INVISIBLE);
					cell = v.findViewById(R.id.cellWithImage);
					cell.setVisibility(View.VISIBLE);
				} else {
					cell = v;
				}

				// Holder fields are overwritten for every cell, so after a multi-column row they
				// point at the last cell filled.
				holder.desc = (TextView) cell.findViewById(R.id.description);
				holder.contentType = (ImageView) cell.findViewById(R.id.type);
				holder.photoCount = (TextView) cell.findViewById(R.id.photoCount);
				holder.photosIcon = (ImageView) cell.findViewById(R.id.photos);
				holder.videoIcon = (ImageView) cell.findViewById(R.id.video);
				holder.icon = (ImageView) cell.findViewById(R.id.thumbnail);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

				ImageLoader.getInstance().displayImage(iconPath, holder.icon, imgOptions);

				// Video and audio get the play badge; the photos icon shows only when there is
				// more than one media item.
				if (lstItem.getType().equals("video")
						|| lstItem.getType().equals("audio")) {
					holder.photosIcon.setVisibility(lstItem.getMediaCount() > 1 ? View.VISIBLE
							: View.GONE);
					holder.photoCount.setVisibility(View.GONE);
					holder.videoIcon.setVisibility(View.GONE);
					holder.contentType.setVisibility(View.VISIBLE);
					holder.contentType.setImageResource(R.drawable.play);
				} else if (lstItem.getType().equals("gallery")) {
					holder.contentType.setVisibility(View.VISIBLE);
					holder.contentType.setImageResource(R.drawable.gallery);
					holder.photosIcon.setVisibility(View.VISIBLE);
					holder.photoCount.setVisibility(View.VISIBLE);
					int photoCount = SectionFront.getPhotoCount(lstItem);
					holder.photoCount.setText(photoCount + "");
					holder.videoIcon.setVisibility(View.GONE);
				} else {
					holder.photoCount.setVisibility(View.GONE);
					holder.contentType.setVisibility(View.GONE);
					holder.photosIcon
							.setVisibility(lstItem.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
					holder.videoIcon.setVisibility(lstItem.hasVideo() ? View.VISIBLE : View.GONE);
				}
			} else {
				// In the text-only cell only the description is looked up, so the icon fields in
				// the holder keep whatever an earlier cell set.
				v.findViewById(R.id.cellWithImage).setVisibility(View.INVISIBLE);
				cell = v.findViewById(R.id.cellWithoutImage);
				cell.setVisibility(View.VISIBLE);
				holder.desc = (TextView) cell.findViewById(R.id.description);
			}

			holder.title = (TextView) cell.findViewById(R.id.title);
			holder.pubDate = (TextView) cell.findViewById(R.id.pubDate);

			long sectionId = lstItem.getSectionID();
			SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
			// Recomputed from each item's own section, so a mixed list can show the paid badge for
			// some sections and not others.
			canUsePaidContentIcon = canUsePaidContentIcon(section);

			// setText() functions take plain text. If the text contains any
			// HTML
			// tags, they will be displayed as it is. hence remove the HTML tags
			// before display.
			if (lstItem.getTitle() != null) {
				String strTitle = Utils.stripHTMLTags(lstItem.getTitle());
				if (usePaidContentIcon && lstItem.isPaid()) {
					if (canUsePaidContentIcon) {
						ImageSpan paidContent = new ImageSpan(mContext, R.drawable.paid_content);
						// The span covers character 0, so the first space is drawn as the paid
						// icon and the second keeps it apart from the title.
						SpannableString titleSpan = new SpannableString("  " + strTitle);
						titleSpan.setSpan(paidContent, 0, 1, 0);
						holder.title.setText(titleSpan);
					} else {
						holder.title.setText(strTitle);
					}
				} else {
					holder.title.setText(strTitle);
				}
			}
			// Null when the chosen cell layout has no description view.
			if (holder.desc != null) {
				if (!TextUtils.isEmpty(lstItem.getDescription())) {
					String desc = Utils.stripHTMLTags(lstItem.getDescription());
					holder.desc.setText(desc);
					holder.desc.setVisibility(View.VISIBLE);
				} else {
					holder.desc.setVisibility(View.GONE);
				}
			}

			Timestamp date = lstItem.getPubDate();
			if (date != null) {
				// set time stamp.
				if (section.mUrl == null && timeZone != null && timeZone.length() > 0) {
					date = ArticleTimeStamp.convertToLocalTime(date, timeZone);
				}

				String articleTime = ArticleTimeStamp.getTimeStamp(mContext, date, false);
				String timestamp = Utils.stripHTMLTags(articleTime);
				holder.pubDate.setText(timestamp);
			}

			createdCell = true;
		}

		return createdCell;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		Utils.ViewHolder holder = null;
		try {
			// Row 0 is tagged FEATURE_ROW even when it uses the plain row layout.
			if (position == 0) {
				if (convertView != null) {
					holder = (Utils.ViewHolder) convertView.getTag();
					if (holder != null && holder.rowType == Utils.ViewHolder.RowType.FEATURE_ROW) {
						v = convertView;
					}
				}
				if (v == null) {
					if (useFeatureRow)
						v = View.inflate(mContext, featureRowLayoutResId, null);
					else
						v = View.inflate(mContext, layoutResId, null);

					holder = new Utils.ViewHolder();
					holder.rowType = Utils.ViewHolder.RowType.FEATURE_ROW;
					holder.adLayout = (FrameLayout) v.findViewById(R.id.dfp_banner_ad_layout);
					holder.native_ad = (FrameLayout) v.findViewById(R.id.native_ad_container);
					v.setTag(holder);

				}

				// The first banner goes on row 0 only when the first ad row is 0. It is detached
				// first because Android throws when adding a view that already has a parent.
				if (firstAdRowIndex == 0 && adView != null) {
					FrameLayout viewParent = (FrameLayout) adView[0].getParent();
					if (viewParent != null) {
						viewParent.removeView(adView[0]); // remove it from the
															// old parent view
					}
					holder.adLayout.addView(adView[0]);
					holder.adLayout.setVisibility(View.VISIBLE);
					try {
						v.findViewById(R.id.ad_divider).setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (adView != null) {
						// Clears adView[0] in case this recycled row held it earlier.
						holder.adLayout.removeView(adView[0]);
					}
					holder.adLayout.setVisibility(View.GONE);
					try {
						v.findViewById(R.id.ad_divider).setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// *********************
				// Show the native content ad
				// *********************
				try {
					// Retried on every bind; a request is sent only while neither the ad nor its
					// view exists.
					loadNativeAd();
					// The native ad appears only on phones, and only in a row matching one of the
					// two configured positions.
					if (MFApp.isPhone() && nativeContentAd != null && nativeAdView != null
							&& (nativeAd1 == position || nativeAd2 == position)) {

						FrameLayout viewParent = (FrameLayout) nativeAdView.getParent();
						if (viewParent != null) {
							viewParent.removeView(nativeAdView); // remove it
																	// from
																	// the old
																	// parent
																	// view
						}
						holder.native_ad.addView(nativeAdView);
						holder.native_ad.setVisibility(View.VISIBLE);

						try {
							v.findViewById(R.id.native_ad_divider).setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						holder.native_ad.removeView(nativeAdView);
						holder.native_ad.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				holder.position = position;
				// cell1 holds item 0; with three or more columns, cell2 and cell3 take items 1 and
				// 2. Two-column layouts fill only cell1, which matches the index shift in
				// createCell.
				if (useFeatureRow) {
					View cell = v.findViewById(R.id.cell1);
					createCell(position, 0, cell, holder);
					if (numColumns > 2) {
						cell = v.findViewById(R.id.cell2);
						createCell(position, 1, cell, holder);

						cell = v.findViewById(R.id.cell3);
						createCell(position, 2, cell, holder);
					}
				} else {
					// Setting the weight sum to the column count gives each visible column an
					// equal share; unused columns are hidden below.
					LinearLayout rl = (LinearLayout) v;

					rl.setWeightSum(numColumns);

					if (numColumns == 1) {
						v.findViewById(R.id.col2).setVisibility(View.GONE);
						v.findViewById(R.id.col3).setVisibility(View.GONE);
					} else if (numColumns == 2) {
						v.findViewById(R.id.col3).setVisibility(View.GONE);
					}

					for (int i = 0; i < numColumns; ++i) {
						View cell = null;
						if (i == 0) {
							cell = v.findViewById(R.id.col1);
						} else if (i == 1) {
							cell = v.findViewById(R.id.col2);
						} else if (i == 2) {
							cell = v.findViewById(R.id.col3);
						}

						createCell(position, i, cell, holder);
					}
				}
			} else {
				if (convertView != null) {
					holder = (Utils.ViewHolder) convertView.getTag();
					if (holder != null && holder.rowType == Utils.ViewHolder.RowType.ROW_WITH_ICON) {
						v = convertView;
					}
				}

				if (v == null) {
					v = View.inflate(mContext, layoutResId, null);
					holder = new Utils.ViewHolder();
					holder.rowType = Utils.ViewHolder.RowType.ROW_WITH_ICON;
					// Position is recorded only when the row is inflated, not when a recycled row
					// is rebound.
					holder.position = position;
					holder.adLayout = (FrameLayout) v.findViewById(R.id.dfp_banner_ad_layout);
					holder.native_ad = (FrameLayout) v.findViewById(R.id.native_ad_container);
					v.setTag(holder);
				}

				// *****************
				// Update Banner Ad
				// *****************
				if (adFrequency > 0) {
					// Add ad only if not the last feed.
					if ((position >= firstAdRowIndex && (position - firstAdRowIndex) % adFrequency == 0)
							&& position != getCount() - 1) {
						// Example: first ad row 2 and frequency 3 put banners on rows 2, 5, 8 and
						// so on, but never on the last row.
						int adIndex = getAdIndex(position);
						FrameLayout viewParent = (FrameLayout) adView[adIndex].getParent();
						if (viewParent != null) {
							viewParent.removeView(adView[adIndex]); // remove it
																	// from
																	// the old
																	// parent
																	// view
						}

						holder.adLayout.addView(adView[adIndex]);
						holder.adLayout.setVisibility(View.VISIBLE);
						try {
							v.findViewById(R.id.ad_divider).setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Strips all five banners, since a recycled row may hold any of them.
						removeAds(holder.adLayout);
						holder.adLayout.setVisibility(View.GONE);
						try {
							v.findViewById(R.id.ad_divider).setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					holder.adLayout.setVisibility(View.GONE);
				}

				// *********************
				// Show the native content ad
				// *********************
				try {
					loadNativeAd();
					if (MFApp.isPhone() && nativeContentAd != null && nativeAdView != null
							&& (nativeAd1 == position || nativeAd2 == position)) {

						FrameLayout viewParent = (FrameLayout) nativeAdView.getParent();
						if (viewParent != null) {
							viewParent.removeView(nativeAdView); // remove it
																	// from
																	// the old
																	// parent
																	// view
						}
						holder.native_ad.addView(nativeAdView);
						holder.native_ad.setVisibility(View.VISIBLE);

						try {
							v.findViewById(R.id.native_ad_divider).setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						holder.native_ad.removeView(nativeAdView);
						holder.native_ad.setVisibility(View.GONE);
						try {
							v.findViewById(R.id.native_ad_divider).setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				LinearLayout rl = (LinearLayout) v;

				rl.setWeightSum(numColumns);

				if (numColumns == 1) {
					v.findViewById(R.id.col2).setVisibility(View.GONE);
					v.findViewById(R.id.col3).setVisibility(View.GONE);
				} else if (numColumns == 2) {
					v.findViewById(R.id.col3).setVisibility(View.GONE);
				}

				for (int i = 0; i < numColumns; ++i) {
					View cell = null;
					if (i == 0) {
						cell = v.findViewById(R.id.col1);
					} else if (i == 1) {
						cell = v.findViewById(R.id.col2);
					} else if (i == 2) {
						cell = v.findViewById(R.id.col3);
					}

					// A single-column row past the end of the list is dropped and replaced by an
					// empty View below.
					if (!createCell(position, i, cell, holder) && numColumns == 1) {
						v = null;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Guarantees a non-null view even after an exception or an empty single-column row.
		if (v == null) {
			v = new View(mContext);
		}

		return v;
	}

	/**
	 * Chooses a banner from the offset of the ad row within a cycle of adFrequency*5 rows.
	 * Example: frequency 3 and first row 2 give rows 2→0, 5→1, 8→2, 11→3, 14→4 and 17→0 again.
	 * Offsets that are not multiples fall to 0, but the caller passes only ad rows.
	 */
	private int getAdIndex(int position) {
		int adIndex;
		if (position == firstAdRowIndex
				|| (position - firstAdRowIndex) % (adFrequency * MAX_ADS) == 0) {
			adIndex = 0;
		} else if ((position - firstAdRowIndex) % (adFrequency * MAX_ADS) == (adFrequency)) {
			adIndex = 1;
		} else if ((position - firstAdRowIndex) % (adFrequency * MAX_ADS) == (adFrequency * 2)) {
			adIndex = 2;
		} else if ((position - firstAdRowIndex) % (adFrequency * MAX_ADS) == (adFrequency * 3)) {
			adIndex = 3;
		} else if ((position - firstAdRowIndex) % (adFrequency * MAX_ADS) == (adFrequency * 4)) {
			adIndex = 4;
		} else {
			adIndex = 0;
		}
		return adIndex;
	}

	/**
	 * Each removal is guarded separately so one failure does not leave the other banners attached.
	 */
	private void removeAds(FrameLayout adLayout) {
		for (int i = 0; i < MAX_ADS; i++) {
			try {
				adLayout.removeView(adView[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reloads every banner with the request kept in its view tag. It only runs when adFrequency >
	 * 0, the only case in which adView exists.
	 */
	public void refreshAds() {
		if (adFrequency > 0) {
			for (int i = 0; i < MAX_ADS; i++) {
				adView[i].loadAd((PublisherAdRequest) adView[i].getTag());
			}
		}
	}

	private void loadNativeAd() {
		// The native ad is requested only on phones, for either slot, and only while no ad view
		// exists yet.
		if (MFApp.isPhone() && (nativeAd1 >= 0 || nativeAd2 >= 0) && nativeAdView == null
				&& nativeContentAd == null) {
			// Uses the section's own ad unit when one exists, otherwise the app-wide default.
			String dfpBannerAdUnit = getSectionTargetingAdCode(SectionFront.mSection);

			AdLoader adLoader = new AdLoader.Builder(mContext, dfpBannerAdUnit)
					.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
						@Override
						public void onContentAdLoaded(NativeContentAd contentAd) {
							// Sets the ad and view that later binds check. This code does not
							// rebind rows already on screen, so the ad shows once its row is bound
							// again.
							nativeContentAd = contentAd;
							LayoutInflater inflater = (LayoutInflater) mContext
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							nativeAdView = (NativeContentAdView) inflater.inflate(
									R.layout.native_ad_non_timeline, null);
							populateContentAdView();
						}
					}).build();
			adLoader.loadAd(new PublisherAdRequest.Builder().build());
		}
	}

	/**
	 * Reads the section's article banner unit from SectionTable; if that is empty, falls back to
	 * the DFP banner unit in app preferences.
	 */
	private String getSectionTargetingAdCode(SectionHandler.NewsSection newsSection) {
		SectionTable table = new SectionTable();
		String dfpBannerAdUnit = table.getArticleBannerAd(newsSection.mSectionId, false);
		if (TextUtils.isEmpty(dfpBannerAdUnit)) {
			ConfigPrefs.AppPrefs preferences = new ConfigPrefs.AppPrefs(mContext);
			dfpBannerAdUnit = preferences.getDfpBannerAd();
		}
		return dfpBannerAdUnit;
	}

	/**
	 * The row's pubDate field is reused as the sponsored label. The headline and image views are
	 * registered before setNativeAd, which comes last.
	 */
	private void populateContentAdView() {

		TextView pubDate = ((TextView) nativeAdView.findViewById(R.id.pubDate));
		pubDate.setText("SPONSORED");

		nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.title));
		ImageView imageView = (ImageView) nativeAdView.findViewById(R.id.thumbnail);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		nativeAdView.setImageView(imageView);
		((TextView) nativeAdView.getHeadlineView()).setText(nativeContentAd.getHeadline());
		List<NativeAd.Image> images = nativeContentAd.getImages();
		// Only the first image is used; with no images the thumbnail is left unchanged.
		if (images.size() > 0) {
			((ImageView) nativeAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());
		}

		nativeAdView.setNativeAd(nativeContentAd);
	}
}
