/*
 * Shows a swipeable full-screen photo album: a ViewPager of PhotoDetailFragment pages above a
 * horizontal strip of thumbnails built from the static mPhotoList, which the caller fills before
 * starting the activity. Swiping, tapping a thumbnail, or pressing next or prev changes the
 * pager's current item, and each page change runs updatePhotoText to refresh the share button,
 * caption, analytics and thumbnail highlight. A single tap, caught by mGestureScanner from both
 * the pager and the activity, slides the header and footer in or out. Turning to landscape hides
 * them. The page count comes from Photos.imageWorkerUrlsAdapter, while captions and thumbnails
 * read mPhotoList at the same position.
 */
package com.calvabex.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.Photos;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.shareintentutils.SharingHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.util.List;

public class PhotoViewer extends MFFragmentActivity
						 implements View.OnClickListener, ViewPager.OnPageChangeListener, GestureDetector.OnGestureListener {
	private ViewPager           mPager;
	private ImagePagerAdapter   mAdapter;
	private PhotosWorker        mImageWorker;
	/**
	 * Position of the thumbnail currently drawn as selected; setSelectedThumbnail resets that
	 * thumbnail's background before highlighting the new one and then stores the new index here.
	 */
	private int                 mOldPhotoId = 0;

	/**
	 * Recreated on every onCreate, one per viewer. Both the pager's touch listener and onTouchEvent
	 * feed it.
	 */
	public GestureDetector mGestureScanner;  
	/**
	 * Shared by every PhotoViewer and read on each use, so it must hold the album's items before
	 * onCreate; setupThumbnails and updatePhotoText index it by position, and while it is null
	 * their catch blocks skip the work.
	 */
	public static List<ContentTable.ContentItem> mPhotoList = null;

	// Load all images with this configuration
	private final DisplayImageOptions imgOptions = Utils.getImageOptions();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPortraitOnlyOnPhone();
		setContentView(R.layout.photo_viewer);
		// Header height depends on orientation, so it is set here for the starting configuration
		// and again in onConfigurationChanged.
		adjustHeaderHeight(getResources().getConfiguration());
		
		mGestureScanner = new GestureDetector(getApplicationContext(), this);

		String strAlbumTitle = getIntent().getStringExtra("AlbumTitle");
		
		TextView albumTitle = (TextView) findViewById(R.id.sectionName);
		albumTitle.setText(Utils.stripHTMLTags(strAlbumTitle));

		TextView shareButton = (TextView) findViewById(R.id.share);
		UIUtils.setAppColor(shareButton);

		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		UIUtils.setAppColor(progress);
		
		// The pager is built first, so its first updatePhotoText finds no thumbnail to highlight
		// and setSelectedThumbnail's catch absorbs that; setupThumbnails then highlights the first
		// one.
		setPhotoPager();
		setupThumbnails();

		WhizGoogleAnalytics.logScreenView(strAlbumTitle, strAlbumTitle, null, null);
		WhizGoogleAnalytics.logEvent("Photo Interactions", "Thumbnails Viewed", strAlbumTitle, strAlbumTitle, null, null);
		ComScoreAnalytics.onLogEvent("Photo Interactions", "Thumbnails Viewed: " + strAlbumTitle);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Turning to landscape while the bars are visible hides them so the photo gets the whole
		// screen; turning back to portrait does not show them again.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			View header = findViewById(R.id.header);
			if (header.getVisibility() == View.VISIBLE) {
				toggleFullScreen();
			}
		}

		adjustHeaderHeight(newConfig);
		// Rebuilding the strip selects thumbnail 0, so the pager's current position is reselected
		// right after; on page 4, for example, the highlight goes to 0 and then to 4.
		setupThumbnails();
		if (mPager != null) {
			setSelectedThumbnail(mPager.getCurrentItem());
		}
	}
	
	private void adjustHeaderHeight(Configuration cfg) {
		if (MFApp.isPhone()) {
			RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) header.getLayoutParams();
			if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// On phones the header is 40 scaled pixels tall in landscape and 50 in portrait;
				// on tablets it keeps the layout's height.
				lp.height = Utils.scalePixels(this, 40);
			}
			else {
				lp.height = Utils.scalePixels(this, 50);
			}
			header.setLayoutParams(lp);
		}
	}
	
	private void setupThumbnails() {
		try {
			LinearLayout thumbsLayout = (LinearLayout) findViewById(R.id.thumbnails);
			// Old thumbnails are removed first so that a rebuild after rotation does not duplicate
			// them.
			thumbsLayout.removeAllViews();
			
			int count = mPhotoList.size();
			for (int i = 0; i < count; i++) {
				View v = View.inflate(this, R.layout.photo_thumbnail, null);
				// The tag is the boxed position: onClick treats any non-null tag as a page index,
				// and setSelectedThumbnail finds thumbnails by it, so the spacers stay untagged.
				v.setTag(i);
				v.setOnClickListener(this);
				String thumbnailUrl = mPhotoList.get(i).getIconPath();
				ImageView imgView = (ImageView) v.findViewById(R.id.thumb);
				View spinner = v.findViewById(R.id.busyIcon);
				UIUtils.setAppColor((ProgressBar) spinner);
				imgView.setTag(spinner);

				SimpleImageLoadingListener l = Utils.getImageListener();
				ImageLoader.getInstance().displayImage(thumbnailUrl, imgView, imgOptions, l);
					
				thumbsLayout.addView(v);
				
				View spacing = new View(this);
				// A spacer 10 pixels wide follows each thumbnail, so the strip holds two children
				// per photo.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(10, ViewGroup.LayoutParams.MATCH_PARENT);
				spacing.setLayoutParams(lp);
				thumbsLayout.addView(spacing);
			}
			setSelectedThumbnail(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setSelectedThumbnail(int index) {
		try {
			View parent = findViewById(R.id.thumbnails);
			// findViewWithTag compares with equals, so the boxed int matches the Integer tags set
			// in setupThumbnails; if either thumbnail is missing, the null view throws and the
			// catch leaves the highlight and mOldPhotoId unchanged.
			View prevChild = parent.findViewWithTag(mOldPhotoId);
			prevChild.setBackgroundResource(R.drawable.bg_photo_thumbnail);
			prevChild.setPadding(3, 3, 3, 3);
			View child = parent.findViewWithTag(index);
			child.setBackgroundResource(R.drawable.bg_photo_thumbnail_selected);
			child.setPadding(3, 3, 3, 3);
			mOldPhotoId = index;
			
			HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.thumbsLayout);
			// The scroll offset is the position times a thumbnail's width: index 3 with 120-pixel
			// thumbnails scrolls to 360. Before layout the width is 0, so the strip stays at the
			// start.
			int thumbnailWidth = prevChild.getWidth();
			int scrollDistance = index * thumbnailWidth;
			scroller.smoothScrollTo(scrollDistance, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setPhotoPager() {
		try {
			findViewById(R.id.back).setOnClickListener(this);
			findViewById(R.id.sectionName).setOnClickListener(this);
	
			mImageWorker = new PhotosWorker(this);
			// The page count comes from this adapter, not from mPhotoList, although
			// updatePhotoText and onClick index mPhotoList by pager position.
			mImageWorker.setAdapter(Photos.imageWorkerUrlsAdapter);
	
			mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
			
			mPager = (ViewPager) findViewById(R.id.imagepager);
			// Pager touches also go to the gesture detector so that a single tap can toggle the
			// bars; the callbacks here return false, so the detector reports the events as
			// unhandled and the pager can still swipe.
			mPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return mGestureScanner.onTouchEvent(event);
				}
			});
	
			mPager.setAdapter(mAdapter);
			mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
			mPager.setOnPageChangeListener(this);
			// Called directly so that the first page gets its caption, share button and analytics
			// without waiting for a page change.
			updatePhotoText();
	
			// Hide status bar
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			mPager.setCurrentItem(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PhotosWorker getImageWorker() {
		return mImageWorker;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		// Only thumbnails carry a tag, so a tag means a thumbnail was tapped, and its value is the
		// page to show.
		Object index = v.getTag();
		if (index != null) {
			mPager.setCurrentItem((Integer)index);
		}
		else {
			int id = v.getId();
			if (id == R.id.next) {
				if (mPager.getCurrentItem() < mPhotoList.size()) {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				}
			}
			else if (id == R.id.prev) {
				if (mPager.getCurrentItem() > 0) {
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				}
			}
			else if (id == R.id.share) {
				// Shares the title and share URL of the photo now on screen; updatePhotoText hides
				// this button when that URL is empty.
				ContentTable.ContentItem photo = mPhotoList.get(mPager.getCurrentItem());
				new SharingHelper(this, photo.getTitle(), photo.getShareUrl()).getSharingChoice();
			}
			else if (id == R.id.back || id == R.id.sectionName) {
				finish();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int position) {
		// Every page change, whether by swipe, thumbnail, next or prev, passes through here to
		// refresh the caption, logging and highlight.
		updatePhotoText();        		
	}
	
	private void toggleFullScreen() {
		View header = findViewById(R.id.header);
		View footer = findViewById(R.id.footer);
		// The header's visibility decides the direction for both bars, so the header and footer
		// always move together.
		int newVisibility = (header.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
		Animation animHeader, animFooter;
		
		if (newVisibility == View.VISIBLE) {
			animHeader = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
			animFooter = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
		}
		else {
			animHeader = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
			animFooter = AnimationUtils.loadAnimation(this, R.anim.slide_down_hide);
		}
		
		header.startAnimation(animHeader);
		header.setVisibility(newVisibility);
		footer.startAnimation(animFooter);
		footer.setVisibility(newVisibility);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Touches that reach the activity itself go to the same detector that the pager's listener
		// feeds.
		return mGestureScanner.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Returns false so the tap is not reported as consumed.
		toggleFullScreen();
		return false;
	}
	
	public void updatePhotoText() {
		try {
			// Runs for every page shown, so each swipe lets AdUtils decide whether to show a
			// full-page ad for the current section.
			AdUtils.showFullPageAdIfRequired(this, SectionFront.mSection);
			
			// Raises the header in drawing order so it stays over the pager's photo.
			findViewById(R.id.header).bringToFront();
			
			// Show the share button only when the photo has a share URL
			String shareUrl = mPhotoList.get(mPager.getCurrentItem()).getShareUrl();
			if (TextUtils.isEmpty(shareUrl)) {
				findViewById(R.id.share).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.share).setVisibility(View.VISIBLE);
			}

			String imgDesc = mPhotoList.get(mPager.getCurrentItem()).getDescription();
			// The description is trimmed so that one made only of whitespace hides the caption
			// instead of showing blank space.
			if (imgDesc != null) {
				imgDesc = imgDesc.trim();
			}

			TextView mImageDesc = (TextView) findViewById(R.id.imageDesc);
			mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
			
			if (imgDesc == null || imgDesc.length() == 0) {
				mImageDesc.setVisibility(View.GONE);
			} else {
				mImageDesc.setVisibility(View.VISIBLE);
				mImageDesc.setText(Utils.stripHTMLTags(imgDesc));
			}
			
			// Log the current photo stat
			String imageUrl = mPhotoList.get(mPager.getCurrentItem()).getUri();
			String imageTitle = mPhotoList.get(mPager.getCurrentItem()).getTitle();
			imageTitle = Utils.stripHTMLTags(imageTitle);
			// Each view is logged to Analytics, Parsely, Google Analytics and ComScore under the
			// image URL, with the album name read back from the header text.
			Analytics.logMediaEvent("Photo", SectionFront.mSection.mLabel, imageUrl, imageTitle, "Photo", "View");
			Parsely.trackPageView(this, imageUrl);
			
			// Log the current photo stat to Google Analytics screen view
			TextView albumTitle = (TextView) findViewById(R.id.sectionName);
			String albumName = albumTitle.getText().toString();
			WhizGoogleAnalytics.logScreenView(imageUrl, albumName, null, null);
			ComScoreAnalytics.onLogEvent(imageUrl, albumName);
			Utils.log("Photo: " + imageUrl);
			
			// This runs inside the same try, so an exception in any earlier step, such as an
			// out-of-range position, also skips the highlight.
			setSelectedThumbnail(mPager.getCurrentItem());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * A state pager with a fixed page count: each page is created on demand from its position, and
	 * fragments that leave the screen are destroyed with their state saved.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			return PhotoDetailFragment.newInstance(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			final PhotoDetailFragment fragment = (PhotoDetailFragment) object;
			// Stops the fragment's pending image work before the adapter destroys it; the cast
			// holds because getItem only creates PhotoDetailFragment pages.
			fragment.cancelWork();
			super.destroyItem(container, position, object);
		}
	}		
}
