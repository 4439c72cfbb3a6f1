/*
 * Lays out the rows of a section-front grid from the shared static SectionFront.mContentList, with
 * numColumns items per row, and mixes in DFP banner ads and one native content ad. getCount rounds
 * the item count up to whole rows. getView reuses or inflates a timeline_row, places the native ad
 * and a banner, hides unused columns, then fills each column through createCell. Five banner views
 * are created up front and shared across rows by getAdIndex. The context must be the SectionFront
 * activity, because it is cast to Activity, to SectionFront and used as the click listener.
 */
package com.calvabex.timeline;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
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
import com.calvabex.activity.SectionFront;
import com.calvabex.ads.AdUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.List;

public class TimelineAdapter extends ArrayAdapter<ContentTable.ContentItem> {
	private final Context mContext;
	private final int numColumns;
	/**
	 * Recomputed in createCell from each item's own section, so after binding it holds the value
	 * for the last cell drawn.
	 */
	private boolean canUsePaidContentIcon = false;
	/**
	 * Resource flag; a paid title shows the icon only when this flag, canUsePaidContentIcon and
	 * the item's isPaid() are all true.
	 */
	private boolean usePaidContentIcon = false;
	private String timeZone = null;
	
	private final DisplayImageOptions imgOptions = Utils.getImageOptions();	
	
	/* DFP Banner Ad */
	private static final int MAX_ADS = 5;
	/**
	 * Zero or less turns banners off; the adView entries then stay null, which is why refreshAds
	 * and getView check it first.
	 */
	private int adFrequency;
	/**
	 * Zero-based row positions, taken as resource value minus 1; a resource value of 0 gives -1,
	 * which no position matches, so that slot stays off.
	 */
	private int firstAdRowIndex, nativeAd1, nativeAd2;
	/**
	 * Pool of MAX_ADS banners; getAdIndex cycles rows through them, so one banner can move between
	 * rows as they recycle.
	 */
	private PublisherAdView[] adView = new PublisherAdView[MAX_ADS];
	
	/**
	 * Set together with nativeAdView in the load callback; both non-null means the native ad is
	 * ready.
	 */
	private NativeContentAd nativeContentAd;
	private NativeContentAdView nativeAdView = null;

	public TimelineAdapter(Context context, int numCols) {
		// The layout id -1 is never used because getView inflates its own rows.
		super(context, -1);
		
		mContext = context;
		numColumns = numCols;
		nativeAd1 = context.getResources().getInteger(R.integer.nativeAd1) - 1;
		nativeAd2 = context.getResources().getInteger(R.integer.nativeAd2) - 1;
		
		adFrequency = context.getResources().getInteger(R.integer.adFrequency);
		if (adFrequency > 0) {
			for (int i = 0; i < MAX_ADS; i++) {
				adView[i] =
						AdUtils.getDFPBannerAd((Activity)mContext, SectionFront.mSection);
			}
			firstAdRowIndex =
					context.getResources().getInteger(R.integer.firstAdRowNumber) - 1;
		}
		
		// Starts an asynchronous load; getView calls it again on each bind, and it returns early
		// once a load has finished.
		loadNativeAd();
		
		canUsePaidContentIcon = canUsePaidContentIcon(SectionFront.mSection);
		usePaidContentIcon = mContext.getResources().getBoolean(R.bool.usePaidContentIcon);
		timeZone = new ConfigPrefs.AppPrefs(mContext).getTimezone();
	}

	/**
	 * True when the section has a product code that is neither empty nor the literal "null". If
	 * forcePaidContentIcon is set, a usable login URL (non-empty, not "null") is also required.
	 */
	private boolean canUsePaidContentIcon(SectionHandler.NewsSection section) {
		boolean canUsePaidIcon = section != null && !TextUtils.isEmpty(section.mProductCode) &&
				!section.mProductCode.equalsIgnoreCase("null");
		if (canUsePaidIcon && mContext.getResources().getBoolean(R.bool.forcePaidContentIcon)) {
			canUsePaidIcon = false;
			String loginURL = new ConfigPrefs.AppPrefs(mContext).getLoginUrl();
			if (loginURL != null && loginURL.length() > 0 && !loginURL.equalsIgnoreCase("null")) {
				canUsePaidIcon = true;
			}
		}
		return canUsePaidIcon;
	}
	
	@Override
	public int getCount() {
		int numRows = SectionFront.mContentList == null ? 0 : SectionFront.mContentList.size();
		// Rounds up to a full row: 7 items with 3 columns become 9, giving 3 rows; a null or empty
		// list gives 0.
		while (numRows % numColumns > 0) {
			numRows++;
		}

		return numRows/numColumns;
	}
	
	private void createCell(int row, int col, View cellLayout, Utils.ViewHolder holder) {
		// Row 2, column 1 with 3 columns gives index 7.
		int index = (numColumns * row) + col;
		if (index >= SectionFront.mContentList.size()) {
			// Padding cells in the last row are INVISIBLE rather than GONE, so they keep their
			// share of the row width.
			cellLayout.setVisibility(View.INVISIBLE);
			return;
		} else {
			cellLayout.setVisibility(View.VISIBLE);
		}

		// The list index is stored as the tag on the view handed to SectionFront's click listener.
		cellLayout.setTag(index);
		cellLayout.setOnClickListener((SectionFront)mContext);

		ContentTable.ContentItem lstItem = SectionFront.mContentList.get(index);
		String iconPath = lstItem.getIconPath();
		// An icon path that is the text "null" counts as no image.
		boolean hasImage = !TextUtils.isEmpty(iconPath) && !iconPath.equalsIgnoreCase("null");
		View cellLayout2 = null;
		if (hasImage) {
			// Each cell holds both an image and a no-image layout; one is shown and the other is
			// made INVISIBLE.
			cellLayout.findViewById(R.id.cellWithoutImage).setVisibility(View.INVISIBLE);
			cellLayout2 = cellLayout.findViewById(R.id.cellWithImage);
			cellLayout2.setVisibility(View.VISIBLE);
			// The holder is shared by all columns of a row, so these fields are overwritten for
			// each cell and keep the last cell's views.
			holder.desc = (TextView) cellLayout2.findViewById(R.id.description);
			holder.contentType = (ImageView) cellLayout2.findViewById(R.id.type);
			holder.photoCount = (TextView) cellLayout2.findViewById(R.id.photoCount);
			holder.photosIcon = (ImageView) cellLayout2.findViewById(R.id.photos);	
			holder.videoIcon = (ImageView) cellLayout2.findViewById(R.id.video);
			holder.icon = (ImageView) cellLayout2.findViewById(R.id.thumbnail);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(iconPath, holder.icon, imgOptions);
			// Video and audio show a play badge; gallery shows a gallery badge and photo count;
			// other types show the photos icon for more than one media item and the video icon
			// when hasVideo().
			if (lstItem.getType().equals("video") ||
					lstItem.getType().equals("audio")) {
				holder.photosIcon.setVisibility(lstItem.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
				holder.photoCount.setVisibility(View.GONE);
				holder.videoIcon.setVisibility(View.GONE);
				holder.contentType.setVisibility(View.VISIBLE);
				holder.contentType.setImageResource(R.drawable.play);
			}
			else if (lstItem.getType().equals("gallery")) {
				holder.contentType.setVisibility(View.VISIBLE);
				holder.contentType.setImageResource(R.drawable.gallery);
				holder.photosIcon.setVisibility(View.VISIBLE);
				holder.photoCount.setVisibility(View.VISIBLE);
				int cnt = SectionFront.getPhotoCount(lstItem);
				holder.photoCount.setText(""+cnt);
				holder.videoIcon.setVisibility(View.GONE);
			}
			else {
				holder.photoCount.setVisibility(View.GONE);
				holder.contentType.setVisibility(View.GONE);
				holder.photosIcon.setVisibility(lstItem.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
				holder.videoIcon.setVisibility(lstItem.hasVideo() ? View.VISIBLE : View.GONE);
			} 
		}
		else {
			cellLayout.findViewById(R.id.cellWithImage).setVisibility(View.INVISIBLE);
			cellLayout2 = cellLayout.findViewById(R.id.cellWithoutImage);
			cellLayout2.setVisibility(View.VISIBLE);
			holder.desc = (TextView) cellLayout2.findViewById(R.id.description);
		}

		holder.title = (TextView) cellLayout2.findViewById(R.id.title);
		holder.pubDate = (TextView) cellLayout2.findViewById(R.id.pubDate);
		long sectionID = lstItem.getSectionID();
		SectionHandler.NewsSection section = SectionHandler.getSection(sectionID);
		
		// Uses the item's own section, not the section front's, so mixed timelines decide the paid
		// icon item by item.
		canUsePaidContentIcon = canUsePaidContentIcon(section);		
		
		if (lstItem.getTitle() != null) {
			String strTitle =  Utils.stripHTMLTags(lstItem.getTitle());

			if (usePaidContentIcon && lstItem.isPaid()) {
				if (canUsePaidContentIcon) {
					ImageSpan pci = new ImageSpan(mContext, R.drawable.paid_content);
					// The two leading spaces matter: the span replaces the first one with the paid
					// icon and the second keeps a gap before the title.
					SpannableString strTitleSpan = new SpannableString("  " + strTitle);
					strTitleSpan.setSpan(pci, 0, 1, 0);
					holder.title.setText(strTitleSpan);
				}
				else {
					holder.title.setText(strTitle);
				}
			}
			else {
				holder.title.setText(strTitle);
			}
		}
		
		// Descriptions are shown only in no-image cells; otherwise the view is hidden so a
		// recycled cell drops stale text.
		if (holder.desc != null && !hasImage && !TextUtils.isEmpty(lstItem.getDescription())) {
			String strDesc = Utils.stripHTMLTags(lstItem.getDescription());
			holder.desc.setText(strDesc);
			holder.desc.setVisibility(View.VISIBLE);
		}
		else if (holder.desc != null) {
			holder.desc.setVisibility(View.GONE);
		}
		
		Timestamp time = lstItem.getPubDate();
		if (time != null) {
			// Only sections without a URL have their time converted, and only when the stored time
			// zone is non-empty.
			if (section.mUrl == null) {
				if (timeZone != null && timeZone.length() > 0) {
					time = ArticleTimeStamp.convertToLocalTime(time, timeZone);
				}
			}
			String pubDate = ArticleTimeStamp.getTimeStamp(mContext, time, false);
			pubDate = Utils.stripHTMLTags(pubDate);
			// Timeline fronts prefix the item's section label and a bullet; other front types show
			// the date in upper case.
			if (SectionFront.mSection.mSectionType == SectionHandler.SectionType.TIMELINE) {
				pubDate = section.mLabel + "  " +"\u25CF" + "  " + pubDate;
				holder.pubDate.setText(pubDate);
			}
			else {
				holder.pubDate.setText(pubDate.toUpperCase());
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View grid_row = null;
		try {
			Utils.ViewHolder holder = null;
	        if (convertView != null) {
	        	holder = (Utils.ViewHolder)convertView.getTag();
	        	// A recycled view is reused only if its tag is a holder of row type ROW_WITH_ICON;
	        	// anything else gets a fresh inflate.
	        	if (holder != null && holder.rowType == Utils.ViewHolder.RowType.ROW_WITH_ICON) {
	        		grid_row = convertView;
	        	}
	        }

	        if (grid_row == null) {
	        	grid_row = View.inflate(mContext, R.layout.timeline_row, null);
	        	holder = new Utils.ViewHolder();
	        	holder.rowType = Utils.ViewHolder.RowType.ROW_WITH_ICON;
	        	holder.adLayout = (FrameLayout) grid_row.findViewById(R.id.dfp_banner_ad_layout);
	        	holder.native_ad = (FrameLayout) grid_row.findViewById(R.id.native_ad_container);
	        	grid_row.setTag(holder);
	        }

	        try {
	        	loadNativeAd();
	    		try {
	        		// The single native ad view appears only on phones and only at the nativeAd1
	        		// or nativeAd2 positions. Removing it first stops a recycled row that already
	        		// holds it from adding it twice.
	        		if (MFApp.isPhone() && nativeContentAd != null && nativeAdView != null && 
	            			(nativeAd1 == position ||  nativeAd2 == position)) {
	    	        	holder.native_ad.removeView(nativeAdView);
	            		holder.native_ad.addView(nativeAdView);
	            		holder.native_ad.setVisibility(View.VISIBLE);
	            	}
	            	else {
	            		// Other rows drop the view so a recycled row doesn't keep showing the ad.
	            		holder.native_ad.removeView(nativeAdView);
	            		holder.native_ad.setVisibility(View.GONE);
	            	}
	        	}
	        	catch (Exception e1) {
	        		e1.printStackTrace();
	        	}
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
	        if (adFrequency > 0) {
		        // Banners go in every adFrequency-th row from firstAdRowIndex (with adFrequency 4
		        // and firstAdRowIndex 2: rows 2, 6, 10 and so on), but never in the last row.
		        if ((position >= firstAdRowIndex && (position - firstAdRowIndex) % adFrequency == 0) &&
		        		position != getCount() - 1) {
		        	int adIndex = getAdIndex(position);
		        	Log.e("MF", "Ad " + adIndex + " Loaded at position: " + position);
		        	
		        	// The banner may still sit in another (recycled) row, so it leaves that one first.
		        	if (adView[adIndex].getParent() != null)
		        		((ViewGroup) adView[adIndex].getParent()).removeView(adView[adIndex]);
		        	holder.adLayout.addView(adView[adIndex]);
		        	holder.adLayout.setVisibility(View.VISIBLE);
		        }
		        else {
		        	// Strips any pooled banner a recycled row was still holding.
		        	removeAds(holder.adLayout);
		        	holder.adLayout.setVisibility(View.GONE);
		        }
	        }
	        else {
	        	holder.adLayout.setVisibility(View.GONE);
	        }

			((LinearLayout)grid_row).setWeightSum(numColumns);
			// The weight sum set just above equals numColumns, so hiding the unused col2/col3
			// containers leaves the visible columns equal widths.
			if (numColumns == 1) {
				grid_row.findViewById(R.id.col2).setVisibility(View.GONE);
				grid_row.findViewById(R.id.col3).setVisibility(View.GONE);
			}
			else if (numColumns == 2) {
				grid_row.findViewById(R.id.col3).setVisibility(View.GONE);
			}
			
			// Columns 0 to 2 map to the col1 to col3 containers.
			for (int i = 0; i < numColumns; i++) {
				View cellLayout = null;
				if (i == 0) {
					cellLayout = grid_row.findViewById(R.id.col1);
				}
				else if (i == 1) {
					cellLayout = grid_row.findViewById(R.id.col2);
				}
				else if (i == 2) {
					cellLayout = grid_row.findViewById(R.id.col3);
				}

				createCell(position, i, cellLayout, holder);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		// An exception thrown before a row existed leaves grid_row null; an empty View is returned
		// so the list still gets a view.
		if (grid_row == null) {
			grid_row = new View(mContext);
		}

		return (grid_row);
	}

	/**
	 * Picks a pool slot from the row's offset past firstAdRowIndex, modulo adFrequency × MAX_ADS.
	 * With adFrequency 4 and first row 2: row 6 has offset 4 and gets slot 1; row 18 has offset 16
	 * and gets slot 4; row 22 has 20 % 20 = 0 and reuses slot 0. Offsets that are not a multiple
	 * of adFrequency fall through to 0.
	 */
	private int getAdIndex(int position) {
		int adIndex = 0;
		if (position == firstAdRowIndex || (position - firstAdRowIndex) % (adFrequency * MAX_ADS) == 0) {
			adIndex = 0;
		}
		else if ((position - firstAdRowIndex) % (adFrequency * MAX_ADS) == adFrequency) {
			adIndex = 1;
		}
		else if ((position - firstAdRowIndex) % (adFrequency * MAX_ADS) == adFrequency * 2) {
			adIndex = 2;
		}
		else if ((position - firstAdRowIndex) % (adFrequency * MAX_ADS) == adFrequency * 3) {
			adIndex = 3;
		}
		else if ((position - firstAdRowIndex) % (adFrequency * MAX_ADS) == adFrequency * 4) {
			adIndex = 4;
		}

		return adIndex;
	}

	/**
	 * Each pooled banner is removed on its own, inside its own try, so an exception on one still
	 * lets the rest be removed.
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
	 * Reloads the banner ads.
	 */
	public void refreshAds() {
		if (adFrequency > 0) {
			for (int i = 0; i < MAX_ADS; i++) {
				// Each banner is reloaded with the PublisherAdRequest kept in its tag.
				adView[i].loadAd((PublisherAdRequest)adView[i].getTag());
			}
		}
	}
	
	private void loadNativeAd() {
		// Skipped on non-phones, when both native slots are turned off, or once an ad or its view
		// exists. The ad is loaded once per adapter and shared by both slots.
		if (!MFApp.isPhone() || (nativeAd1 < 0 && nativeAd2 < 0) || nativeAdView != null || nativeContentAd != null) {
			return;
		}
		
		// The native ad is requested from the same DFP unit stored for banners.
		String dfpBannerUnit = new ConfigPrefs.AppPrefs(mContext).getDfpBannerAd();
		AdLoader adLoader = new AdLoader.Builder(mContext, dfpBannerUnit)
		.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
			@Override
			public void onContentAdLoaded(NativeContentAd ad) {
				// Runs when the load finishes; once nativeAdView is non-null, getView starts
				// placing the ad and loadNativeAd stops requesting.
				nativeContentAd = ad;
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				nativeAdView = (NativeContentAdView)inflater.inflate(R.layout.native_ad_timeline, null);
				populateContentAdView();
			}
		})
		.build();
		
		PublisherAdRequest adRequest =
				new PublisherAdRequest.Builder().build();
		adLoader.loadAd(adRequest);
	}
	
	/**
	 * Labels the cell "SPONSORED", registers the headline and image views with the ad view, and
	 * fills them from the ad, using the first image only if there is one.
	 */
	private void populateContentAdView() {
	    /* Populate the merged cell. */
	    ((TextView) nativeAdView
	        .findViewById(R.id.pubDate))
	        .setText("SPONSORED");

	    nativeAdView.setHeadlineView(
	    		nativeAdView.findViewById(R.id.title));

	    ImageView imageView = (ImageView) nativeAdView.findViewById(R.id.thumbnail);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    nativeAdView.setImageView(imageView);

	    ((TextView) nativeAdView.getHeadlineView())
	        .setText(nativeContentAd.getHeadline());
	    
	    List<NativeAd.Image> images = nativeContentAd.getImages();
	    if (images.size() > 0) {
		    ((ImageView) nativeAdView.getImageView())
		        .setImageDrawable(images.get(0).getDrawable());
	    }
	    // Called last, after the asset views are registered, to bind the ad to this view.
	    nativeAdView.setNativeAd(nativeContentAd);
	}
}
