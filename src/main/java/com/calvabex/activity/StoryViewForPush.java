/*
 * Shows a story that arrived through a push notification in a pager, reusing the story layout.
 * Most setup waits for onResume. There, initActivity reads the story URL and the serialized
 * ContentItem from the launching Intent and builds a PUSH_STORY section and a one-item content
 * list, both held in static fields. Then setupUI wires the header buttons, the font seekbar and
 * the pager, and loadStory gives the pager an adapter sized by the push StoryWorker adapter.
 * Loading and each page change call updateIndexText, which logs analytics, refreshes the header
 * buttons and loads ads. Saving, sharing, comments and font changes all work on the item at the
 * pager's current position.
 */
package com.calvabex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.google.android.gms.cast.framework.CastStateListener;
import com.calvabex.actionx.ActionX;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.FixedSpeedScroller;
import com.calvabex.pager.Stories;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryWorker;
import com.calvabex.shareintentutils.App;
import com.calvabex.shareintentutils.AppListAdapter;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles its own button clicks, pager page changes, list item clicks and font seekbar moves.
 * These callbacks use the views found in setupUI, so they expect setupUI to have run.
 */
public class StoryViewForPush extends MFFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, 
	SeekBar.OnSeekBarChangeListener{
	
	/**
	 * Intent extra key for the Serializable ContentItem of the pushed story, read in initActivity.
	 */
	public static final String KEY_PUSH_STORY_ITEM = "StoryFromPush";
	/**
	 * Intent extra key for the story XML URL, which becomes the section's mUrl.
	 */
	public static final String KEY_PUSH_STORY_URL = "whizStoryXmlUrl";
	
	/**
	 * Created in loadStory; the size of its adapter sets how many pages the pager has.
	 */
	private StoryWorker mStoryWorker;
	/**
	 * Static so other code can read it through getContentList. It outlives any one activity
	 * instance, and initActivity replaces it with a new Vector.
	 */
	private static List<ContentItem> mContentList = null;
	private StoryPagerAdapter mAdapter;
	private ViewPager mPager;
	private View mHeader;
	/**
	 * Static section shared by every page; built by createSection in initActivity and returned by
	 * both getSection methods.
	 */
	private static NewsSection mSection = null;
	
	private String storyXmlUrl;
	private MediaRouteButton mMediaRouteButton;
	/**
	 * Given to the cast framework in onResume and removed in onPause. It is created only when
	 * casting is configured, and its callback does nothing.
	 */
	private CastStateListener mCastStateListener;
	/**
	 * Request code that ties the GET_ACCOUNTS permission prompt to its answer in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 99;
	
	
	/** 
	 * Set content list for fragment adapter
	 * @param contentList
	 */
	public static void setContentList(List<ContentItem> contentList){
		// Replaces the list for every instance at once; onResume still rebuilds it from the Intent
		// whenever it is null.
		mContentList = contentList;
	}	
	
	/** 
	 * Get the current section
	 * @return
	 */
	public static NewsSection getSection(){
		// Stays null until initActivity has run in some instance.
		return mSection;
	}


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The theme is set before setContentView so the views inflated from story_view take its
		// attributes.
		setTheme(R.style.MFTheme2);
		setPortraitOnlyOnPhone();				
		// Only the layout and the cast button are set up here; onResume then finds the null fields
		// and runs initActivity, setupUI and loadStory.
		setContentView(R.layout.story_view);

        // The cast button shows only when casting is configured; otherwise it is hidden.
        if(ChromeCastUtils.isChromeCastConfigured(this)){
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this,true);
            mCastStateListener = new CastStateListener() {
                @Override
                public void onCastStateChanged(int i) {

                }
            };
        }else{
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-inflating the layout replaces every view, so the header, buttons, seekbar and pager
		// must be looked up and wired again. That is why setupUI(true) follows, and loadStory gives
		// the new pager its adapter.
		setContentView(R.layout.story_view);



        // The new layout has its own cast button view, so its visibility and setup are repeated;
        // the listener made in onCreate is kept.
        if(ChromeCastUtils.isChromeCastConfigured(this)){
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this,true);
        }else{
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }

        setupUI(true);
        loadStory();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // Cast button setup runs on every resume, and the listener is attached here to pair with
        // its removal in onPause.
        if(ChromeCastUtils.isChromeCastConfigured(this)) {
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
            ChromeCastUtils.setCastStateListener(this,mCastStateListener);
        }else{
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }

		// Full setup runs only when some piece of state is missing, as on the first resume after
		// onCreate; later resumes keep the existing pager and adapter. A fresh instance has null
		// instance fields even when the static list and section are set, so it is always set up
		// again.
		if(mSection == null || mAdapter == null || mStoryWorker == null || mPager == null || 
				mHeader == null || mContentList == null){
			// initActivity comes first so that setupUI and loadStory find the section and the
			// list. setupUI must run before loadStory because loadStory calls mPager.setAdapter.
			initActivity();
			setupUI(false);
			loadStory();	
		}
		
	}


    /**
     * Each call returns a new section with the push-story type and id, the push title, an empty
     * product code, the given URL and the banner ad setting from AppPrefs.
     */
    public static NewsSection createSection(Context context, String storyXmlUrl) {
        NewsSection section = new NewsSection();
        section.mSectionType = SectionType.PUSH_STORY;
        section.mSectionId = NewsSection.PUSH_STORY_SECTION_ID;
        section.mLabel = context.getString(R.string.push_section_title);
        section.mProductCode = "";
        section.mUrl = storyXmlUrl;
        AppPrefs appPrefs = new AppPrefs(context);
        section.mDfpBannerAd = appPrefs.getDfpBannerAd();
        return section;
    }
    private void initActivity() {
		// init section object
		storyXmlUrl = getIntent().getStringExtra(KEY_PUSH_STORY_URL);
        mSection = createSection(this, storyXmlUrl);
		ContentItem storyItem = (ContentItem)getIntent().getSerializableExtra(KEY_PUSH_STORY_ITEM);
		mContentList =  new Vector<ContentItem>();
		// After this the list holds a single item, the pushed story.
		mContentList.add(storyItem);
		// Leaves the loading of preference values to StoryView's static readPrefValues, passing
		// this activity as context.
		StoryView.readPrefValues(this);	
	}
	
	private void loadStory(){
		// Must use UI-thread otherwise background thread has no handlers
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Each call makes a new worker and a new adapter, so after a configuration change
				// the new pager gets fresh fragments. The page count comes from the shared push
				// worker adapter, not from mContentList.
				mStoryWorker = new StoryWorker(StoryViewForPush.this);
				mStoryWorker.setAdapter(Stories.pushStoryWorkerAdapter);
				mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mStoryWorker.getAdapter().getSize());
				mPager.setAdapter(mAdapter);
				// Page 0 is selected before updateIndexText runs, and updateIndexText reads the
				// list's first item.
				mPager.setCurrentItem(0);
				// Passing false leaves the choice to the pager tag: setupViews(true) sets it, so
				// analytics are skipped once after a configuration change.
				updateIndexText(false);
			}
		});
	}
	
	@Override
	protected void onPause(){
		super.onPause();

        // Removes the listener added in onResume.
        ChromeCastUtils.removeCastStateListener(this,mCastStateListener);
	}
	
	private void setupFontSizeSeekBar(){
		
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
		
		UserPrefs userPrefs = new UserPrefs(this);
		int progress = userPrefs.getFontSize();
		
		// A stored size of zero or less counts as unset. The integer resource default is used and
		// written back, so later reads agree.
		if(progress <= 0){
			progress = getResources().getInteger(R.integer.defaultFont);			
			userPrefs.setFontSize(progress);
		}
		// Seekbar position is (size - MIN_FONT_SIZE) / FONT_SIZE_STEP with integer division. With,
		// say, a minimum of 12 and a step of 2, size 18 gives position 3, and size 19 also gives
		// 3. onProgressChanged applies the inverse.
		int pos = (progress - UIUtils.MIN_FONT_SIZE);		
		seekBar.setProgress(pos / UIUtils.FONT_SIZE_STEP);
		// The listener is attached after setProgress, so the initial positioning on this new
		// seekbar does not call onProgressChanged.
		seekBar.setOnSeekBarChangeListener(this);
	}
	
	
	/**
	 * Configure the UI
	 */
	private void setupUI(boolean configChanged){
		Utils.log("setupUI(" + configChanged + ")");
		// Any failure, such as a view missing from the layout, is printed, and the rest of the
		// setup is skipped, including setupViews.
		try{
			mHeader = findViewById(R.id.header);
			
			// hide story index, section name, comments and share in header
			findViewById(R.id.storyIndex).setVisibility(View.GONE);
			findViewById(R.id.sectionName).setVisibility(View.GONE);
			findViewById(R.id.comments).setVisibility(View.GONE);
			// Share is hidden here, but updateIndexText calls updateSharingButton, which may show
			// it again for the current item.
			findViewById(R.id.share).setVisibility(View.GONE);

			setupFontSizeSeekBar();
			
			// The story list view may be absent from the layout, hence the null check. The buttons
			// below are not checked, and a missing one ends setup through the catch.
			View storyList = findViewById(R.id.storylist);
			if(storyList != null)
				storyList.setVisibility(View.GONE);
			
			// Save, share and font-size clicks all go to this activity's onClick.
			ImageView btnSave = (ImageView) findViewById(R.id.save);
			btnSave.setOnClickListener(this);	
			UIUtils.setAppColor(btnSave);
			
			ImageView btnShare = (ImageView) findViewById(R.id.share);
			btnShare.setOnClickListener(this);
			UIUtils.setAppColor(btnShare);
			
			ImageView btnFontSize = (ImageView) findViewById(R.id.fontSize);
			btnFontSize.setOnClickListener(this);
			UIUtils.setAppColor(btnFontSize);
						
			// Back, the busy icon and comments only get the app tint here.
			UIUtils.setAppColor((ImageView) findViewById(R.id.back));			
			UIUtils.setAppColor((ProgressBar) findViewById(R.id.busyIcon));					
			UIUtils.setAppColor((ImageView) findViewById(R.id.comments));
			
			// setupViews looks up the pager again, so each setupUI call takes the pager from the
			// current layout.
			setupViews(configChanged);						
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	private void setupViews(boolean configChanged){
		Utils.log("setupViews(" + configChanged + ")");
		mPager = (ViewPager) findViewById(R.id.pager);
		// The Boolean tag records a configuration change. updateIndexText reads it once, skips
		// analytics and then clears it.
		mPager.setTag(configChanged); // we will use this in updateIndexText()

		// Now tweak the pager to have better transition speed
		try{
			Interpolator sInterpolator = new AccelerateInterpolator();
			FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext(), sInterpolator);
		    Field mScroller;
		    // Replaces ViewPager's private scroller field by reflection, so page changes use
		    // FixedSpeedScroller with an accelerating curve. If the field cannot be found or set,
		    // the exception is printed and the default scroller stays.
		    mScroller = ViewPager.class.getDeclaredField("mScroller");
		    mScroller.setAccessible(true);
		    mScroller.set(mPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returning false means touches are not consumed, so the pager still handles swipes.
		mPager.setOnTouchListener(new View.OnTouchListener(){			
			@Override
			public boolean onTouch(View v, MotionEvent e){
				return false;
			}
		});
		
		// This activity's onPageSelected then calls updateIndexText for each newly selected page.
		mPager.addOnPageChangeListener(this);
	}
		
	
	
	/**
	 * Query the content list array
	 * @return
	 */
	public static List<ContentItem> getContentList (){
		// Returns the static list, or null if none has been set.
		if (mContentList != null){
			return mContentList;
		}
		return null;
	}

    /**
     * Get story worker.
     * @return
     */
    public StoryWorker getStoryWorker(){
        return mStoryWorker;
    }

    /**
     * Sends a new font size to every StoryDetailFragment the support fragment manager holds; other
     * fragment types and null entries are skipped.
     */
    private void notifyFragments(int newFontSize){
        int cnt;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // A null fragment list counts as zero fragments.
        if(fragments == null)
            cnt = 0;
        else
            cnt = fragments.size();

        Log.e("notifyFragments", "Fragment Count: " + cnt);
        for(int i=0; i<cnt; i++){
            Fragment f = fragments.get(i);
            if(f != null && (f instanceof StoryDetailFragment))
                ((StoryDetailFragment)f).UpdateFontSize(newFontSize);
        }
    }

		
	@Override
	public void onProgressChanged(SeekBar seekBar,
			int progress, boolean fromTouch) {
		// Ignores the progress argument and reads the bar again, then maps the position back to a
		// size: size = position * FONT_SIZE_STEP + MIN_FONT_SIZE. For example, position 3 with a
		// step of 2 and a minimum of 12 gives 18. The size is saved and sent to open fragments on
		// every change, not only when the drag stops.
		if(seekBar != null){
			int newVal = seekBar.getProgress();
			newVal *= UIUtils.FONT_SIZE_STEP;
			newVal += UIUtils.MIN_FONT_SIZE;					
			UserPrefs userPrefs = new UserPrefs(this);
			userPrefs.setFontSize(newVal);
			notifyFragments(newVal);
		}		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	
	@SuppressLint("NewApi") 
	@Override
	public void onClick(final View v) {
		try{			
			final int id = v.getId();
			// Read before the branches so the comments branch can pick the item on the visible
			// page; a null pager throws and lands in the outer catch.
			int currentItem = mPager.getCurrentItem();
			
			// Back and the section name both close the activity.
			if(id == R.id.back || id == R.id.sectionName){
				finish();
			}
			else if(id == R.id.save){
				saveStory();
			}
			else if(id == R.id.comments){
				try{
					// Comments open only when the current item has a non-empty comments URL. Three
					// analytics calls come first, then the Webkit activity opens with a fade
					// transition.
					String url = mContentList.get(currentItem).getCommentsUrl();
					if(url != null && url.length() > 0){
						
						Analytics.logEvent("Article Comments Viewed", "Selection", getStoryUrl());
						WhizGoogleAnalytics.logEvent("Article Interaction",
							"Comments", getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);
						
						ComScoreAnalytics.onLogEvent("Article Interaction", "Comments: " + getStoryUrl() + " Section Label: " + mSection.mLabel);
						
						Intent i = new Intent(this, Webkit.class);
						i.putExtra("WebKitUrl", url);
						i.putExtra("Title", "Comments");
						// If a Webkit activity is already in the task, the activities above it are
						// cleared.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						overridePendingTransition(R.anim.fade, R.anim.fade_out);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			else if(id == R.id.share){
				shareContent();
			}
			else if(id == R.id.fontSize){
				// The font-size button shows the font settings panel; the next branch hides the
				// panel when its clicks arrive here.
				View v_ = findViewById(R.id.fontSettings);
				v_.setVisibility(View.VISIBLE);
			}
			else if(id == R.id.fontSettings){
				v.setVisibility(View.GONE);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void shareContent(){
        // The share dialog checks the device accounts, so GET_ACCOUNTS is needed first. Without
        // it, a prompt is shown and the dialog waits for the answer.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.GET_ACCOUNTS},
                    PERMISSIONS_REQUEST_GET_ACCOUNTS);
        } else {
            // User already has granted this permission
        	getSharingChoice();
        }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
 	   // Only the account request code is handled. On a grant, shareContent runs again, finds the
 	   // permission and opens the dialog; a denial or an empty result does nothing.
 	   switch (requestCode) {
          case PERMISSIONS_REQUEST_GET_ACCOUNTS: {
        	  // If request is cancelled, the result arrays are empty.
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	  shareContent();
              }
              return;
          }
              
        }
	}
	
	
	/**
	 * Get section; the same section is returned for every index
	 * @param position
	 * @return section
	 */
	public NewsSection getSection(int position){		
		// The position is ignored because the push view uses one section for every page.
		return mSection;
	}
	
	
	/**
	 * Show or hide the share button depending on content type and share URL
	 */
	private void updateSharingButton(){
		// Share shows for every type except video, audio and gallery; those three show it only
		// when they have a non-empty share URL. A null type would throw here, and the exception is
		// caught by updateIndexText.
		ContentItem ci = mContentList.get(mPager.getCurrentItem());
		if(!ci.getType().equals("video") && !ci.getType().equals("audio") && !ci.getType().equals("gallery")){
			findViewById(R.id.share).setVisibility(View.VISIBLE);
		}else{
			if(TextUtils.isEmpty(ci.getShareUrl())){
				findViewById(R.id.share).setVisibility(View.GONE);
			}else{
				findViewById(R.id.share).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Refreshes the header for the shown story and, unless told not to, logs the article view and
	 * handles full-page ads. The noAnalytics flag can only be switched on inside this method,
	 * never off.
	 */
	private void updateIndexText(boolean noAnalytics){
		Utils.log("updateIndexText(" + noAnalytics + ")");
		try {
			showHeader(View.VISIBLE);
			
			// Reads the first list item, the single pushed story, instead of the item at the pager
			// position.
			ContentItem contentItem = mContentList.get(0);
			
			// The tag set in setupViews(true) turns analytics off for this one call and is then
			// cleared, so later page changes log again.
			if(mPager.getTag() != null && (boolean)mPager.getTag()){
				noAnalytics = true;
				mPager.setTag(null);
			}

			// Log analytics unless the pager was set up after a configuration change
            if(!noAnalytics) {

	        	ActionX.logReadArticle(this, mSection.mLabel);
            	WhizGoogleAnalytics.logScreenView(getStoryUrl(), mSection.mSearchTerm, null, null);
	        	Analytics.logEvent("Article Viewed", "Selection", getStoryUrl());
                Parsely.trackPageView(this, getStoryUrl());

			AdUtils.showFullPageAdIfRequired(this, mSection);
            }
			// Only items whose type is "story", in any letter case, show the save and font-size
			// buttons and possibly comments; other types hide all three. The save icon shows the
			// saved state that ContentTable reports for the asset and its section.
			if(contentItem.getType().equalsIgnoreCase("story")){
				String assetId = contentItem.getAssetId();
				ContentTable mTable = new ContentTable();
				boolean savedState = mTable.isSaved(assetId, contentItem.getSectionID());

				updateSaveButton(savedState);

				findViewById(R.id.fontSize).setVisibility(View.VISIBLE);

				View commentView = findViewById(R.id.comments);
				String url = contentItem.getCommentsUrl();
				if(url != null && url.length() > 0)
					commentView.setVisibility(View.VISIBLE);
				else
					commentView.setVisibility(View.GONE);
			}else{
				findViewById(R.id.comments).setVisibility(View.GONE);
				findViewById(R.id.save).setVisibility(View.GONE);
				findViewById(R.id.fontSize).setVisibility(View.GONE);
			}
            // Share visibility and the banner ad update on every call, whether or not analytics
            // ran.
            updateSharingButton();
            AdUtils.loadBannerAd(this, mSection);

			// Without braces, this condition guards only the next if. When analytics run and the
			// partner keyword resource is non-empty, an interstitial is created through
			// loadVerveFullPageAd if none exists; if one exists but is neither loaded nor loading,
			// it is asked to load again.
			if (!noAnalytics && !TextUtils.isEmpty(getResources().getString(R.string.my_partner_keyword)))
            if(AdUtils.interstitialAd == null || !AdUtils.interstitialAd.isLoaded()) {
                if (AdUtils.interstitialAd == null) {
                    AdUtils.loadVerveFullPageAd(this, mSection);
                } else if (!AdUtils.interstitialAd.isLoading())
                    AdUtils.interstitialAd.loadAd(AdUtils.buildRequest(this));
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int newIndex) {
		Utils.log("onPageSelected(" + newIndex + ")");

        // Each page change refreshes the header and logs analytics again.
        updateIndexText(false);
	}
	
	
	/**
	 * Button view controller
	 * 
	 * @param status
	 *            of saved story
	 */
	private void updateSaveButton(boolean status) {
		try {
			ImageView save_image = (ImageView) findViewById(R.id.save);
			// The button is made visible first, undoing the GONE set for non-story items.
			save_image.setVisibility(View.VISIBLE);
			if (status) // true = saved so show non-clickable / saved icon
			{
				save_image.setImageResource(R.drawable.saved);
			} else {
				save_image.setImageResource(R.drawable.unsaved);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Save this story to DB!
	 */
	private void saveStory() {
		try {
			// Toggles the saved state of the current item: a saved story is removed, and any other
			// story is saved. Each outcome shows a toast and logs three analytics events, while a
			// database failure only shows an error toast.
			int currentItem = mPager.getCurrentItem();
			String assetId = mContentList.get(currentItem).getAssetId();

			ContentTable mTable = new ContentTable();
			boolean oldState = mTable.isSaved(assetId, mContentList.get(currentItem).getSectionID());
			boolean newState = oldState;

			ContentTable newTable = new ContentTable();
			if (oldState == true) {
				if(newTable.removeSavedStory(assetId, mContentList.get(currentItem).getSectionID())){
					newState = false;
					showToast("Removed from saved stories");
					Analytics.logEvent("Article UnSaved", "Selection", getStoryUrl());
					
					WhizGoogleAnalytics.logEvent("Article Interaction",
								"Unsave", getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);
					
					ComScoreAnalytics.onLogEvent("Article Interaction", "Unsave: " + getStoryUrl() + " Section Label: " + mSection.mLabel);
					
					// if section is saved section then remove story from adapter and show next or prev
					if(mSection.mSectionType == SectionType.SAVED){
						// Remove the data item from adapter
						mContentList.remove(currentItem);
						mStoryWorker.setAdapter(Stories.pushStoryWorkerAdapter);
						mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mStoryWorker.getAdapter().getSize());
						mPager.setAdapter(mAdapter);
						
						// Show next story, if removed item was not last.
						if(mContentList.size() > 0){
							// Stays on the same index, which now holds the next story, when one
							// follows; otherwise moves back one. For example, removing index 2
							// from three items leaves two, so index 1 is shown.
							if(currentItem < mContentList.size()){
								Animation rts = AnimationUtils.loadAnimation(this, R.anim.slide_right_to_middle);
								mPager.setAnimation(rts);
								mPager.setCurrentItem(currentItem, true);
							
							}else{
								Animation rts = AnimationUtils.loadAnimation(this, R.anim.slide_left_middle);
								mPager.setAnimation(rts);
								mPager.setCurrentItem(currentItem - 1, true);
							}							
							updateIndexText(false);	
						}else{
							// When the list becomes empty, the caller is told through the
							// AllRemoved extra and the activity closes.
							Intent intent = new Intent();
							intent.putExtra("AllRemoved", true);
							setResult(RESULT_OK, intent);
							
							finish();
							overridePendingTransition(0, R.anim.fade_out);
						}	
					}else{
						updateSaveButton(newState);
					}
				}
				else{
					showToast("Error removing current story");
				}
			} else {
				// A failed save leaves newState false, so the icon stays unsaved.
				if(newTable.saveStory(assetId, mSection.mSectionId)){
					newState = true;
					showToast("Saved current story");
					Analytics.logEvent("Article Saved", "Selection", getStoryUrl());
					WhizGoogleAnalytics.logEvent("Article Interaction",
							"Save", getStoryUrl(), mSection.mLabel , null, mSection.mSearchTerm);
					
					ComScoreAnalytics.onLogEvent("Article Interaction", "Save: " + getStoryUrl() + " Section Label: " + mSection.mLabel);
				}
				else{
					showToast("Error saving current story");
				}
				updateSaveButton(newState);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaced for each share dialog; LoadIconsTask fills in its icons.
	 */
	private AppListAdapter mAppListAdapter;	

	/**
	 * Show a dialog to get user choice
	 */
	public void getSharingChoice(){
		try{
			// Builds a dialog that lists the installed share targets below the header with no
			// dimming, then loads the app icons in the background.
			Dialog d = new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = d.getWindow();
			int headerHeight = (int)getResources().getDimension(R.dimen.headerHeight);
			WindowManager.LayoutParams wlp = window.getAttributes();
			// Shifts the dialog down by the header height so it opens below the header.
			wlp.y = headerHeight;
			wlp.dimAmount = 0.0f;			
			wlp.windowAnimations = android.R.anim.fade_in;
			window.setAttributes(wlp);
			d.setContentView(R.layout.custom_sharing_dialog);
			
			ListView appsList = (ListView)d.findViewById(R.id.custom_share_list);
			List<App> mApps = loadInstalledApps();
			mAppListAdapter = new AppListAdapter(this);
			mAppListAdapter.setListItems(mApps);
			appsList.setAdapter(mAppListAdapter);
			// Icons load off the UI thread; the list shows first without them and refreshes in
			// onPostExecute.
			new LoadIconsTask().execute(mApps.toArray(new App[mApps.size()]));
			appsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){					
				@Override
				public void onItemClick(AdapterView<?> parent, View arg, int position, long id) {
					String network = null;
					App app = (App)parent.getItemAtPosition(position);
					
					// For the com.twitter.android package, the share goes out only if an account
					// of that type exists. Otherwise a toast asks the user to sign in, and no
					// analytics are logged because network stays null.
					if(app.getPackageName().equals("com.twitter.android")){
						d.dismiss();
						if(isTwitterLoggedIn()){
							sendToShareIntent(app.getPackageName());		
							network = "Twitter Share";
							
						}else{
							showToast("Please Sign In to Twitter account using native app.");
						}
					}else{
						d.dismiss();
						sendToShareIntent(app.getPackageName());
						
						// Other packages get a network label by substring match: facebook first,
						// then mail, otherwise a generic Share. For example, com.android.email
						// logs Email Share, while com.google.android.gm matches neither and logs
						// Share.
						if(app.getPackageName().contains("facebook")){
							network = "Facebook Share";
						}else if(app.getPackageName().contains("mail")){
							network = "Email Share";
						}else
							network = "Share";
					}
					if(network != null){
						// Call analytics for specific app call
						Analytics.logSocialEvent(network, getStoryUrl());
						WhizGoogleAnalytics.logSocialEvent(network, getStoryUrl(), mSection.mLabel, mSection.mSearchTerm);
					}
				}
			});
			
			window = d.getWindow();
			WindowManager.LayoutParams wlp_ = window.getAttributes();
			// Sets the dialog window's animation style just before the dialog is shown.
			wlp_.windowAnimations = R.style.GrowDialog;
			d.show();
			// The cancel flags are set after show, so back presses and outside taps close the
			// dialog.
			d.setCancelable(true);
			d.setCanceledOnTouchOutside(true);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true if any account type contains the com.twitter.android package name. It relies on
	 * the GET_ACCOUNTS grant obtained in shareContent, and any exception returns false.
	 */
	protected boolean isTwitterLoggedIn() {
        try
        {
            AccountManager am = AccountManager.get(this);
                Account[] accounts = am.getAccounts();
                for(Account accout : accounts)
                {
                    if(accout.type.contains("com.twitter.android"))
                    {
                        return true;
                    }
           
                }
        }
        catch (Exception e)
                {
                    e.printStackTrace();
                }
       return false;
    }
	
	/**
	 * Get current story URL
	 */
	public String getStoryUrl(){
		try{
			// Returns the URI of the item at the pager position. If the list or pager is missing
			// or the index is out of range, it prints the error and returns null.
			return mContentList.get(mPager.getCurrentItem()).getUri();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Share to an app on selection from available app list
	 */
	private void sendToShareIntent(final String packageName) {

		// Builds and sends the share text on a new background thread, keeping steps such as the
		// createShortUrl call off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AppPrefs mPrefs = new AppPrefs(StoryViewForPush.this);
					String appName = mPrefs.getPaperName();
					int currentItem = mPager.getCurrentItem();

					String TITLE = mContentList.get(currentItem)
							.getTitle();

					// strip out html
					TITLE = Utils.stripHTMLTags(TITLE);
					String URI = mContentList.get(currentItem).getUri();
					String dataText = "";

					// Text for the com.twitter.android package is short: the title cut to 80
					// characters plus an ellipsis, the short URI and the handle. A 100-character
					// title becomes its first 80 characters followed by "...". A null or empty
					// handle becomes an empty string, which leaves a trailing space.
					if (packageName.equals("com.twitter.android")) {
						if (TITLE.length() > 80) {
							TITLE = TITLE.substring(0, 80) + "...";
						}

						String TWITTER = new AppPrefs(StoryViewForPush.this)
								.getTwitterHandle();
						if (TWITTER == null || TWITTER.equals("")) {
							TWITTER = "";
						}

						URI = NetworkHelper.createShortUrl(URI);

						dataText = TITLE + " " + URI + " " + TWITTER;
					} else {
						// Other apps get a labelled title, the link and the paper name from
						// AppPrefs.
						dataText = "Title:\n" + TITLE + "\n\nLink:\n" + URI
								+ "\n\n(Sent from " + appName + ")";
					}

					Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");

					// Mail apps also get a subject
					if (StringUtils.equals(packageName, "com.android.email")
							|| StringUtils.equals(packageName,
									"com.google.android.gm")) {
						targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT,
								"Article from " + appName);
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
								dataText);
					} else {
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
								dataText);
					}
					// setPackage sends the intent straight to the chosen app, with no system
					// chooser.
					targetedShareIntent.setPackage(packageName);
					startActivity(targetedShareIntent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();		
	}

	/**
	 * Load an up-to-date list of installed apps and return as array
	 */
	private List<App> loadInstalledApps() {
		// Returns only the apps from the fixed list that handle a text/plain send, in the fixed
		// order. Each package appears once even if it has several share activities, and any error
		// returns null.
		List<App> list;
		try {
			list = new ArrayList<App>();

			String[] appSequenceToDisplay = new String[] {
					"com.facebook.katana",
					"com.twitter.android",
					"com.google.android.apps.plus", "com.android.email",
					"com.google.android.gm", "com.android.mms",
					"com.ideashower.readitlater.pro", "com.instapaper.android",
					"com.facebook.orca", "com.whatsapp" };

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			List<ResolveInfo> resInfo = getPackageManager()
					.queryIntentActivities(shareIntent, 0);
			PackageManager pManager = getPackageManager();

			// sort allowed apps in same order as defined
			for (String appName : appSequenceToDisplay) {

				// find app
				for (ResolveInfo ri : resInfo) {

					// get package name
					String pkg = ri.activityInfo.packageName;

					// is it in sequence array?
					if (appName.equals(pkg)) {
						App app = new App();

						String TITLE = ri.activityInfo.loadLabel(pManager)
								.toString();
						app.setTitle(TITLE);
						app.setPackageName(pkg);
						list.add(app);

						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

    /**
     * Animates only when the visibility actually changes, so repeated calls with VISIBLE from
     * updateIndexText do nothing.
     */
    public void showHeader(int visibility) {
        if(mHeader.getVisibility() != visibility) {
            Animation anim;
            if(visibility == View.VISIBLE)
                anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            else
                anim = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            mHeader.startAnimation(anim);
            mHeader.setVisibility(visibility);
        }
    }

    @Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// A list item click moves the pager to the same index.
		mPager.setCurrentItem(position);
	}
	


	/**
	 * Looks up each app's launcher icon off the UI thread; an app with no launch intent, or whose
	 * lookup fails, maps to a null icon.
	 */
	private class LoadIconsTask extends AsyncTask<App, Void, Void>{
		
		@Override
		protected Void doInBackground(App... apps) {
			Map<String, Drawable> icons = new HashMap<String, Drawable>();
			PackageManager manager = getApplicationContext().getPackageManager();
			for(App app : apps) {
				String pkgName = app.getPackageName();
				Drawable icon = null;
				try {
					Intent i = manager.getLaunchIntentForPackage(pkgName);
					if (i != null) {
						icon = manager.getActivityIcon(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				icons.put(app.getPackageName(), icon);
			}
			// The whole map is handed over at once; the list redraws when onPostExecute calls
			// notifyDataSetChanged on the UI thread.
			mAppListAdapter.setIcons(icons);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			mAppListAdapter.notifyDataSetChanged();
		}
		
	}
	

	/**
	 * Pager adapter creating a story detail fragment for each position
	 */
	private class StoryPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * The page count is fixed when the adapter is built, so a changed list needs a new
		 * adapter, as loadStory and saveStory create.
		 */
		private final int mSize;

		public StoryPagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a new StoryDetailFragment that is given only its position.
			return StoryDetailFragment.newInstance(position);
		}

		@Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild its existing fragments whenever a
            // data set change is signalled.
            return POSITION_NONE;
        }
	}
   
}
