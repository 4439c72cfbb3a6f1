/*
 * Shows a section's content items as swipeable full-screen pages, with a header of save, share,
 * comments and font-size controls and, in some layouts, a quick list of stories. The item list and
 * section live in static fields set by the caller, with SectionFront or the push handler as
 * fallbacks, and the page fragments read them back through getContentList. A full build happens in
 * onResume when the activity was started from a push message or when any component is missing:
 * readPrefValues caches preferences, initActivity reads launch flags, and setupUI wires the header
 * before setupViews builds the pager. Each page selection goes through updateIndexText, which
 * refreshes the header and index label and runs analytics, pay-meter and ad logic except after a
 * rotation or a pay-meter refresh. Saving, sharing through a chosen app and login all start from
 * header clicks and report back through listener callbacks.
 */
package com.calvabex.activity;

import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastStateListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.actionx.ActionX;
import com.calvabex.activity.LoginDialogFragment.LoginStatusListener;
import com.calvabex.activity.PayMeterOverlay.OnPaymeterDialogClosedListener;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.Subscription.Status;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.FixedSpeedScroller;
import com.calvabex.pager.GalleryDetailFragment;
import com.calvabex.pager.Stories;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryWorker;
import com.calvabex.pager.VideoDetailFragment;
import com.calvabex.shareintentutils.App;
import com.calvabex.shareintentutils.AppListAdapter;
import com.calvabex.ua.WhizPushMessageHandler;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("unused")
public class StoryView extends MFFragmentActivity implements View.OnClickListener,
        OnPageChangeListener, OnItemClickListener, OnSeekBarChangeListener,
        LoginStatusListener, OnPaymeterDialogClosedListener {
    /**
     * Page count is fixed when this adapter is constructed, so saveStory replaces the adapter
     * rather than resizing it when the saved list shrinks.
     */
    private StoryPagerAdapter mAdapter;
    /**
     * Shared item list for this screen and its page fragments, set through setContentList before
     * launch. Being static, it outlives the activity, so a later instance sees any removals made
     * by saveStory.
     */
    private static List<ContentItem>  mContentList = null;
    /**
     * Section used for the header, analytics and ads. updateIndexText overwrites it on every page,
     * which matters for timeline lists whose items come from several sections.
     */
    private static NewsSection mSection = null;
    private StoryWorker mStoryWorker;
    private View mHeader;
    private TextView txtStoryIndex;
    private ViewPager mPager;
    /**
     * Set when a story is unsaved. On leaving, a RESULT_OK result tells the caller that its saved
     * list changed.
     */
    private boolean mIsSavedStatusChanged = false;
    private AppListAdapter mAppListAdapter;
    public final static int LOGIN_REQUEST = 4;
    /**
     * Hides Activity.RESULT_OK inside this class, so every setResult here sends 2 and a caller
     * must compare against StoryView.RESULT_OK.
     */
    public static final int RESULT_OK = 2;
    /**
     * Preference values that readPrefValues copies into static fields. They stay at their defaults
     * until that method has run once.
     */
    public static String loginUrl;
    public static String loginHtml;
    public static String subscribeHtml;
    public static String bannerAdScript;
    public static int    bannerAdHeight;
    public static String bannerBGColor;
    public static String searchProductCode;
    public static String breakingNewsProductCode;
    public static String htmlCopyrightText;
    public static String timeZone;

    private MediaRouteButton mMediaRouteButton;
    private CastStateListener mCastStateListener;
    private ListView mStoriesList;
    private ListArrayAdapter mStoryAdapter = null;
    /**
     * True when started from a push notification. The first onResume consumes it, so later resumes
     * don't rebuild the screen.
     */
    private boolean whizPushFlag = false;

    private static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 99;

    /**
     * Static, so it keeps the last launch's value. getContentList and both exit paths read it to
     * choose between finishing and reopening SectionFront.
     */
    private static boolean mIsLaunchedFromUA = false;
    /**
     * Timeline lists mix sections, so the header label comes from SectionFront and the per-page
     * section comes from each item's section id.
     */
    private boolean mIsFromTimeline = false;

    // flag to track if we need to call mAdapter.notifyDataSetChanged();
    private boolean mNotifyDataSetChanged = false;
    
    /**
     * Filled by readPrefValues from a package-manager query; false until that runs.
     */
    public static boolean isYouTubeAppInstalled = false;

    public static void setContentList(List<ContentItem> contentList) {
        mContentList = contentList;
    }

    public static NewsSection getSection() {
        return mSection;
    }

    public static void setSection(NewsSection section) {
        mSection = section;
    }

    /**
     * Refreshes every cached static from the current preferences. onResume calls it before each
     * rebuild, so a preference changed later is only picked up at the next rebuild.
     */
    public static void readPrefValues(Context context) {
        isYouTubeAppInstalled = isYouTubeAppInstalled(context);

        AppPrefs appPrefs = new AppPrefs(context);
        bannerAdScript = appPrefs.getBannerAdScript();
        bannerAdHeight = appPrefs.getBannerAdHeight();
        bannerBGColor = appPrefs.getBannerBGColor();
        searchProductCode = appPrefs.getSearchProductCode();
        breakingNewsProductCode = appPrefs.getBreakingNewsProductCode();
        htmlCopyrightText = appPrefs.getCopyrightText();
        timeZone = appPrefs.getTimezone();

        loginUrl = appPrefs.getLoginUrl();
        loginHtml = appPrefs.getLoginHtml();
        subscribeHtml = appPrefs.getSubscribeHtml();
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Only the layout and the Cast button are prepared here. The pager and header are built in
        // onResume, after it has checked whizPushFlag and the static state.
        super.onCreate(icicle);
        setTheme(R.style.MFTheme2);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.story_view);
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
            // This listener does nothing. It exists so onResume has something to register and
            // onPause has something to remove.
            mCastStateListener = new CastStateListener() {
                @Override
                public void onCastStateChanged(int newState) {}
            };
        } else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }
        // Read once here. onResume consumes it to force a full rebuild from the intent, even when
        // static state is already present.
        whizPushFlag = getIntent().getBooleanExtra("PushNotification", false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs when the activity handles the change itself. The view tree is re-inflated, so
        // setupUI(true, …) rebuilds every view reference and the pager, and marks the rebuild so
        // analytics and ads are not repeated for the same page.
        super.onConfigurationChanged(newConfig);
        // Get index of whatever page is displayed.
        int storyIndex = mPager.getCurrentItem();
        // Re-inflate the layout.
        setContentView(R.layout.story_view);

        // Make sure ChromecastUtils detect ChromeCast support.
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
        } else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }
        setupUI(true, storyIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Make sure ChromecastUtils detect ChromeCast support.
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, true);
            // Ensure the Chromecast button remains accurate.
            ChromeCastUtils.setCastStateListener(this, mCastStateListener);
        } else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }

        // A push launch always rebuilds, even if static state from an earlier story is still
        // intact.
        if (whizPushFlag) {
            whizPushFlag = false;
            readPrefValues(this);
            initActivity();
            // Page to open; 0 when the extra is absent.
            final int storyIndex = getIntent().getIntExtra("ContentIdPosition", 0);
            setupUI(false, storyIndex);
        } else {
            // Any missing piece means the activity was recreated or never set up. If
            // SectionFront's static data is gone as well, there is nothing to show, so the user is
            // sent back there.
            if ( mSection == null ||
                 mAdapter == null ||
                 mStoryWorker == null ||
                 mPager == null ||
                 mHeader == null ||
                 mContentList == null ) {
                // If StoryView has paused and resumed, all static
                // init values can still be intact. Inspect other components
                // to determine if re-initialization is needed.
                if ( (SectionFront.mSection == null) ||
                     (SectionFront.mContentList == null) ) {
                    goBackToSectionFront();
                } else {
                    readPrefValues(this);
                    initActivity();
                    final int storyIndex = getIntent().getIntExtra("ContentIdPosition", 0);
                    setupUI(false, storyIndex);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration made in onResume.
        ChromeCastUtils.removeCastStateListener(this, mCastStateListener);
    }

    private void initActivity() {
        // read values from intent here
        Intent intent = getIntent();
        // Stored in a static field, so it keeps this value until the next initActivity.
        mIsLaunchedFromUA = intent.getBooleanExtra("isLaunchedFromUA", false);
        mIsFromTimeline = intent.getBooleanExtra("timeline", false);
    }

    /**
     * setup the font size seek bar from the user's saved text size
     */
    
    private void setupFontSizeSeekBar() {
        // Restores the seek bar position from the saved font size and attaches this activity as
        // its listener.
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);

        UserPrefs uPrefs = new UserPrefs(this);
        int fontSize = uPrefs.getFontSize();
        // Zero or a negative value means nothing has been saved yet. The resource default is
        // stored so that later reads agree with it.
        if (fontSize <= 0) {
            fontSize = getResources().getInteger(R.integer.defaultFont);
            uPrefs.setFontSize(fontSize);
        }
        // Inverse of the mapping in onProgressChanged. A size of MIN_FONT_SIZE + 3 *
        // FONT_SIZE_STEP gives progress 3, and integer division drops any remainder, so an
        // off-step size lands on the step below.
        seekBar.setProgress((fontSize - UIUtils.MIN_FONT_SIZE) / UIUtils.FONT_SIZE_STEP);
        // The listener is attached after setProgress, so setting the initial value neither writes
        // the size back nor notifies the fragments.
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Binds the header views, their colors and click listeners, then hands off to setupViews. Any
     * exception is only printed, which can leave the screen partly set up.
     */
    private void setupUI(boolean isConfigChange, int storyIndex) {
        Utils.log("setupUI(" + isConfigChange + ")");
        try {
            mHeader = findViewById(R.id.header);
            txtStoryIndex = (TextView) findViewById(R.id.storyIndex);
            setupFontSizeSeekBar();

            TextView txtSectionName = (TextView) findViewById(R.id.sectionName);
            UIUtils.setAppColor(txtSectionName);
            // For timeline lists the label comes from SectionFront's section rather than from
            // mSection.
            txtSectionName.setText((mIsFromTimeline) ? SectionFront.mSection.mLabel : mSection.mLabel);

            // Quick stories list.
            mStoriesList = (ListView) findViewById(R.id.storylist);
            // The quick list exists only in some layouts, so it may be null; every use of
            // mStoriesList checks for that.
            if (mStoriesList != null) {
                mStoriesList.setOnItemClickListener(this);
            }

            ImageView btnSave = (ImageView) findViewById(R.id.save);
            btnSave.setOnClickListener(this);
            UIUtils.setAppColor(btnSave);

            ImageView btnShare = (ImageView) findViewById(R.id.share);
            btnShare.setOnClickListener(this);
            UIUtils.setAppColor(btnShare);

            ImageView btnFontSize = (ImageView) findViewById(R.id.fontSize);
            btnFontSize.setOnClickListener(this);
            UIUtils.setAppColor(btnFontSize);

            ImageView btnBack = (ImageView) findViewById(R.id.back);
            UIUtils.setAppColor(btnBack);

            ProgressBar progress = (ProgressBar) findViewById(R.id.busyIcon);
            UIUtils.setAppColor(progress);

            ImageView btnComments = (ImageView) findViewById(R.id.comments);
            UIUtils.setAppColor(btnComments);

            setupViews(isConfigChange, storyIndex);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void setupViews(final boolean isConfigChange, final int storyIndex) {
        Utils.log("setupViews(" + isConfigChange + ")");
        // adapter for the quick stories list
        if (mStoriesList != null) {
            // Created only when the list exists. It reads mContentList directly instead of holding
            // its own items.
            this.mStoryAdapter = new ListArrayAdapter(this);
        }

        mStoryWorker = new StoryWorker(this);
        mStoryWorker.setAdapter(Stories.storyWorkerUrlsAdapter);

        // Instantiate a ViewPager and a PagerAdapter.
        mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mStoryWorker.getAdapter().getSize());

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);

        // The tag carries isConfigChange to the first updateIndexText after setup, which then
        // clears it. This lets the onPageSelected path, which always passes false, still recognise
        // a page that was already shown before a rotation.
        mPager.setTag(isConfigChange);
 
        // Replace the pager's scroller with a fixed-speed one via reflection.
        try {
            // Reflection swaps ViewPager's private mScroller for a FixedSpeedScroller with an
            // accelerating curve, so animated page changes use it. If the field can't be found or
            // set, the default scroller stays and only a stack trace is printed.
            Interpolator sInterpolator = new AccelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext(),
                    sInterpolator);
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(mPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning false leaves touches unconsumed, so the pager still swipes normally.
        mPager.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                return false ;
            }
        });

        mPager.addOnPageChangeListener(this);

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (mStoriesList != null) {
                        mStoriesList.setAdapter(mStoryAdapter);
                    }
                    mPager.setAdapter(mAdapter);
                    // A value of -1 leaves the pager on its first page with no explicit selection.
                    if (storyIndex != -1) {
                        mPager.setCurrentItem(storyIndex);
                        // setCurrentItem(0) on a fresh adapter fires no onPageSelected, because
                        // the pager already sits at 0, so the header is updated directly here. Any
                        // other index triggers onPageSelected, which calls updateIndexText itself.
                        if (storyIndex == 0) {
                            updateIndexText(isConfigChange, storyIndex);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Fragments read the list through this method. When no list was set, it falls back to the push
     * handler's list for push launches and to SectionFront's list otherwise, and it returns null
     * if those are unset too.
     */
    public static List<ContentItem> getContentList() {
        return (mContentList != null) ? mContentList : (mIsLaunchedFromUA) ? WhizPushMessageHandler.mContentList : SectionFront.mContentList; 
    }
    
    public StoryWorker getStoryWorker() {
        return mStoryWorker;
    }

    /**
     * Sends a new font size to every StoryDetailFragment the fragment manager currently holds;
     * gallery and video pages are skipped. getFragments returning null is treated as zero
     * fragments.
     */
    private void notifyFragments(int fontSize) {
        List<Fragment> fragList = getSupportFragmentManager().getFragments();
        int fragCount = (fragList == null) ? 0 : fragList.size();
        Log.e("notifyFragments", "Fragment Count: " + fragCount);
        Fragment frag;
        for (int i = 0; i < fragCount; i++) {
            frag = fragList.get(i);
            if (frag != null && frag instanceof StoryDetailFragment) {
                ((StoryDetailFragment) frag).UpdateFontSize(fontSize);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar != null) {
            int textFontSize = (seekBar.getProgress());
            textFontSize = (textFontSize*UIUtils.FONT_SIZE_STEP) + UIUtils.MIN_FONT_SIZE;
            UserPrefs uPrefs = new UserPrefs(this);
            uPrefs.setFontSize(textFontSize);
            
            notifyFragments(textFontSize);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onLoginStatusChanged(boolean loginSucces) {
        // Only a successful login refreshes. Because getItemPosition returns POSITION_NONE,
        // notifyDataSetChanged recreates every page with the new login state.
        if (loginSucces) {
            // Refresh the pages now that the user has logged in
            runOnUiThread(new Runnable() {
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    @Override
    public void OnAllFreeUsed() {
        // The next updateIndexText rebuilds every page once. It also skips the view analytics,
        // pay-meter check, read count and banner reload, then clears the flag.
        mNotifyDataSetChanged = true;
    }

    @Override
    public void OnPaymeterDialogClosed(boolean loginButtonClicked) {
        if (loginButtonClicked) {
            // The 500 ms wait runs on a separate thread so the UI thread is not blocked. An
            // interrupt skips the login page.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(500);
                        showLoginPage(false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    @SuppressLint("NewApi")
    public void onClick(View v) {
        try {
            final int id = v.getId();
            // Read up front because the comments branch acts on the page showing now.
            final int currentItem = mPager.getCurrentItem();
            if ((id == R.id.back) || (id == R.id.sectionName)) {
                // Same exit logic as finishOnBackPress.
                if (mIsSavedStatusChanged) {
                    setResult(RESULT_OK);
                }
                if (mIsLaunchedFromUA) {
                    goBackToSectionFront();
                } else {
                    finish();
                }
            }
            else if (id == R.id.save) {
                saveStory();
            } else if (id == R.id.comments) {
                try {
                    String commentUrl = mContentList.get(currentItem).getCommentsUrl();
                    if (commentUrl != null && commentUrl.length() > 0) {

                        // With the pay meter off, everyone counts as subscribed. Otherwise the
                        // item's subscription status decides whether comments open or a
                        // locked-content dialog offers login.
                        Status ccS = (!PayMeterOverlay.isPayMeterEnabled(this)) ? Status.SL_SUBSCRIBED :
                            Subscription.getStatus(this, mContentList.get(currentItem));

                        if (ccS != Status.SL_SUBSCRIBED ) {
                            Runnable launchLoginActivity = new Runnable() {
                                public void run() {
                                    showLoginPage(false);
                                }
                            };
                            Utils.showDialog(this, R.string.locked_content, R.string.locked_content_msg,
                                    R.string.login, android.R.string.cancel, launchLoginActivity, null);
                        } else {
                            Analytics.logEvent("Article Comments Viewed", "Selection", getStoryUrl());
                            WhizGoogleAnalytics.logEvent("Article Interaction", "Comments",
                                    getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);
                            ComScoreAnalytics.onLogEvent("Article Interaction", "Comments: "
                                    + getStoryUrl() + " Section Label: " + mSection.mLabel);
                            Intent intent = new Intent(this, Webkit.class);
                            intent.putExtra("WebKitUrl", commentUrl);
                            intent.putExtra("Title", "Comments");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade, R.anim.fade_out);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == R.id.share) {
                shareContent();
            }
            else if(id == R.id.fontSize) {
                // The font settings panel opens here and is hidden again by the fontSettings
                // branch below.
                findViewById(R.id.fontSettings).setVisibility(View.VISIBLE);
            } else if(id == R.id.fontSettings) {
                v.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void shareContent() {
        // GET_ACCOUNTS is needed because the Twitter choice checks the device accounts. Without
        // it, the runtime permission is requested and the chooser opens only after a grant.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    PERMISSIONS_REQUEST_GET_ACCOUNTS);
        } else {
            getSharingChoice();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_GET_ACCOUNTS: {
                // A denial or an empty result from a cancelled request does nothing. A grant
                // re-enters shareContent, which now passes the check and opens the chooser.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareContent();
                }
                break;
            }
        }
    }

    private void goBackToSectionFront() {
        //Remember the last open section in case the app gets terminated
        UserPrefs userPref = new UserPrefs(this);
        // Storing the section id lets SectionFront reopen that section if the process is killed.
        if ( (mSection != null) ) {
            userPref.setLastOpenSectionId( mSection.mSectionId );
        }

        Intent intent = new Intent(this, SectionFront.class);
        // CLEAR_TOP removes any activities above an existing SectionFront instead of stacking a
        // new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Timeline items carry their own section id, looked up through SectionHandler; all other lists
     * share mSection. Throws if position is outside mContentList.
     */
    public NewsSection getSection(int position) {
        NewsSection section;
        if (mIsFromTimeline) {
            long sectionId = mContentList.get(position).getSectionID();
            section = SectionHandler.getSection(sectionId);
        } else {
            section = mSection;
        }
        return section;
    }

    private void updateSharingButton() {
        ContentItem currentItem = mContentList.get(mPager.getCurrentItem());
        // Video, audio and gallery items hide Share when they have no share URL; every other type
        // always shows it.
        if (currentItem.getType().equals("video") ||
            currentItem.getType().equals("audio")) {
            if ( TextUtils.isEmpty(currentItem.getShareUrl()) ) {
                findViewById(R.id.share).setVisibility(View.GONE);
            } else {
                findViewById(R.id.share).setVisibility(View.VISIBLE);
            }
        } else if (currentItem.getType().equals("gallery")) {
            if ( TextUtils.isEmpty(currentItem.getShareUrl()) ) {
                findViewById(R.id.share).setVisibility(View.GONE);
            } else {
                findViewById(R.id.share).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.share).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the index label out. showStoryIndexToast posts it with a delay.
     */
    Runnable hideStoryIndexToast = new Runnable() {
        public void run() {
            Animation aniHide = AnimationUtils.loadAnimation(StoryView.this, android.R.anim.fade_out);
            txtStoryIndex.startAnimation(aniHide);
            txtStoryIndex.setVisibility(View.GONE);
        }
    };
    
    private void showStoryIndexToast(int position) {
        // Cancelling the running animation and the pending hide first means rapid swipes keep the
        // label up for a full 4 seconds after the last one.
        txtStoryIndex.clearAnimation();
        txtStoryIndex.removeCallbacks(hideStoryIndexToast);

        // The position is 0-based, so index 0 of a 10-item list reads "1 of 10".
        txtStoryIndex.setText(position + 1 + " of " + mContentList.size());
        Animation aniShow = AnimationUtils.loadAnimation(StoryView.this, android.R.anim.fade_in);
        txtStoryIndex.startAnimation(aniShow);
        txtStoryIndex.setVisibility(View.VISIBLE);

        txtStoryIndex.postDelayed(hideStoryIndexToast, 4000);
    }

    /**
     * Refreshes everything tied to the current page: header, section, index label, quick list
     * selection, per-type buttons, analytics and ads. The pager tag and mNotifyDataSetChanged
     * decide whether this counts as a new view.
     */
    private void updateIndexText(boolean isConfigChange, int position) {
        Utils.log("updateIndexText(" + isConfigChange + ")");
        try {
            showHeader(View.VISIBLE);
            if (mNotifyDataSetChanged) {
                mAdapter.notifyDataSetChanged();
            }
            // Must run before the analytics and ad calls below, which read mSection.
            mSection = getSection(position);
            ContentItem contentItem = mContentList.get(position);

            // A true tag means setupViews ran for a rotation. This first call is treated as a
            // config change, and the tag is cleared so later swipes count as new views.
            if (mPager.getTag() != null && ((boolean) mPager.getTag())) {
                isConfigChange = true;
                mPager.setTag(null);
            }

            // View analytics, the full-page ad check and the pay-meter overlay run only for a
            // genuinely new page view. They are skipped after a rotation or after a refresh
            // triggered by OnAllFreeUsed.
            if (!(mNotifyDataSetChanged || isConfigChange)) {
              //Analytics Events
                WhizGoogleAnalytics.logScreenView(getStoryUrl(), mSection.mSearchTerm, null, null);
                Analytics.logEvent("Article Viewed", "Selection", getStoryUrl());
                Parsely.trackPageView(this, getStoryUrl());
                AdUtils.showFullPageAdIfRequired(this, mSection);

                // PayMeter Overlay
                PayMeterOverlay.showOverlayIfRequired(this, contentItem);
            }
            
            showStoryIndexToast(position);

            if (mStoriesList != null) {
                mStoriesList.setSelection(position);
                mStoriesList.setItemChecked(position, true);
                // Scrolls only when the row is at or above the first visible row, or past the
                // second-to-last visible row. For example, with rows 3 to 8 visible, positions up
                // to 3 or from 8 onward scroll, while 4 to 7 don't.
                if ((mStoriesList.getFirstVisiblePosition() >= position
                        || (mStoriesList.getLastVisiblePosition() - 1 < position))) {
                    mStoriesList.smoothScrollToPosition(position);
                }
            }

            // Only plain stories get save, comments and font size; every other type hides all
            // three.
            if ( contentItem.getType().equalsIgnoreCase("story") ) {
                // Save Story
                final String assetId = contentItem.getAssetId();
                final ContentTable ct = new ContentTable();
                boolean isSaved = ct.isSaved(assetId, contentItem.getSectionID());
                updateSaveButton(isSaved);
                findViewById(R.id.fontSize).setVisibility(View.VISIBLE);

                View btnComments = findViewById(R.id.comments);
                String commentUrl = contentItem.getCommentsUrl();
                if (commentUrl != null && commentUrl.length() > 0) {
                    btnComments.setVisibility(View.VISIBLE);
                } else {
                    btnComments.setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.comments).setVisibility(View.GONE);
                findViewById(R.id.save).setVisibility(View.GONE);
                findViewById(R.id.fontSize).setVisibility(View.GONE);
            }
            
            updateSharingButton();

            // After a pay-meter refresh, the read count and banner reload are not repeated, and
            // the flag is cleared so the next page behaves normally.
            if (mNotifyDataSetChanged) {
                mNotifyDataSetChanged = false;
            } else { 
                // refresh ad
                ActionX.logReadArticle(this, mSection.mLabel);
                AdUtils.loadBannerAd(this, mSection);
            }

            // don't refresh full page ad when just the orientation change
            if (!isConfigChange && !TextUtils.isEmpty(getResources().getString(R.string.my_partner_keyword))) {
                // Full Page Ad
                if ( (AdUtils.interstitialAd == null) || !AdUtils.interstitialAd.isLoaded() ) {
                    // A null interstitial is created through AdUtils. An existing one that is
                    // neither loaded nor loading requests a new ad, and a loaded one is left
                    // untouched.
                    if (AdUtils.interstitialAd == null) {
                        AdUtils.loadVerveFullPageAd(this, mSection);
                    } else if(!AdUtils.interstitialAd.isLoading()) {
                        AdUtils.interstitialAd.loadAd(AdUtils.buildRequest(this));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPageScrollStateChanged(int state) {}

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Fired by swipes, quick-list taps and any setCurrentItem call that actually changes the page.
     */
    public void onPageSelected(int position) {
        Utils.log("onPageSelected(" + position + ")");
        updateIndexText(false, position);
    }
    
    /**
     * Reports a saved-list change to the caller. Push launches are sent to SectionFront instead of
     * simply finishing.
     */
    public void finishOnBackPress() {
        if (mIsSavedStatusChanged) {
            setResult(RESULT_OK);
        }
        if (mIsLaunchedFromUA) {
            Log.w("", "StoryView::onBackPressed()");
            goBackToSectionFront();
        } else {
            finish();
        }
    }
    
    @Override
    public void onBackPressed() {
        finishOnBackPress();
        super.onBackPressed();
    }

    /**
     * Shows the save button with the saved or unsaved icon. Any exception is only printed.
     */
    private void updateSaveButton(boolean saved) {
        try {
            ImageView btnSave = (ImageView)findViewById(R.id.save);
            btnSave.setVisibility(View.VISIBLE);

            if (saved) {
                btnSave.setImageResource(R.drawable.saved);
            } else {
                btnSave.setImageResource(R.drawable.unsaved);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveStory() {
        try {
            // Toggles the current item's saved state in ContentTable and reports the outcome with
            // a toast and analytics events.
            int currentItem = mPager.getCurrentItem();

            final String assetId = mContentList.get(currentItem).getAssetId();
            final ContentTable ct = new ContentTable();
            boolean isSaved = ct.isSaved(assetId, mContentList.get(currentItem).getSectionID());
            if (isSaved) {
                if (ct.removeSavedStory(assetId, mContentList.get(currentItem).getSectionID())) {
                    mIsSavedStatusChanged = true;
                    isSaved = false;
                    showToast("Removed from saved stories");
                    Analytics.logEvent("Article UnSaved", "Selection", getStoryUrl());
                    WhizGoogleAnalytics.logEvent("Article Interaction", "Unsave", getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);
                    ComScoreAnalytics.onLogEvent("Article Interaction", "Unsave: " + getStoryUrl() + " Section Label: " + mSection.mLabel);

                    // In the saved-stories section an unsaved item leaves the list at once, so the
                    // pager adapter is rebuilt with the new size.
                    if (mSection.mSectionType == SectionType.SAVED) {
                        mContentList.remove(currentItem);
                        mStoryWorker.setAdapter(Stories.storyWorkerUrlsAdapter);
                        mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mStoryWorker.getAdapter().getSize());
                        mPager.setAdapter(mAdapter);

                        if (mContentList.size() > 0) {
                            // The pager stays at the same index, which now shows the next item. If
                            // the removed item was last, it steps back: removing index 2 of 3
                            // leaves 2 items and shows index 1.
                            if (currentItem < mContentList.size()) {
                                Animation mAnimation = AnimationUtils
                                        .loadAnimation(this, R.anim.slide_right_to_middle);
                                mPager.setAnimation(mAnimation);
                                
                                mPager.setCurrentItem(currentItem, true);
                            } else {
                                Animation mAnimation = AnimationUtils.loadAnimation(this,
                                        R.anim.slide_left_middle);
                                mPager.setAnimation(mAnimation);

                                mPager.setCurrentItem(currentItem-1, true);
                            }
                            // A move off page 0 fired onPageSelected, which updated the text already.
                            if (mPager.getCurrentItem() == 0)
                                updateIndexText(false, mPager.getCurrentItem());
                        } else {
                            // The list is now empty, so the activity finishes with AllRemoved set
                            // so that the caller can react.
                            Intent intent = new Intent();
                            intent.putExtra("AllRemoved", true);

                            setResult(RESULT_OK, intent);

                            finish();
                            overridePendingTransition(0, R.anim.fade_out);
                        }
                    } else {
                        updateSaveButton(isSaved);
                    }
                } else {
                    showToast("Error removing current story");
                }
            } else {
                if (ct.saveStory(assetId, (int) mContentList.get(currentItem).getSectionID())) {
                    Analytics.logEvent("Article Saved", "Selection", getStoryUrl());
                    WhizGoogleAnalytics.logEvent("Article Interaction", "Save", getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);
                    ComScoreAnalytics.onLogEvent("Article Interaction", "Save: " + getStoryUrl() + " Section Label: " + mSection.mLabel);
                    isSaved = true;
                    showToast("Saved current story");
                } else {
                    showToast("Error saving current story");
                }
                updateSaveButton(isSaved);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one activity resolves a vnd.youtube: view intent as a default handler.
     * Any exception counts as not installed.
     */
    private static boolean isYouTubeAppInstalled(Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + "dummyVideoId"));
            PackageManager packageManager = context.getPackageManager();
            // We use the MATCH_DEFAULT_ONLY flag to make sure we only retrieve applications that can
            // be used to open the media resource being played.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(i,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (activities.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens an undimmed dialog, offset down by the header height, that lists the supported sharing
     * apps in a fixed order. LoadIconsTask fills in the icons afterwards.
     */
    public void getSharingChoice() {
        try {
            final Dialog choiceDialog = new Dialog(this);



            choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = choiceDialog.getWindow();
            int y = (int) getResources().getDimension(R.dimen.headerHeight);
            WindowManager.LayoutParams lp = window.getAttributes();

            lp.y = y;
            lp.dimAmount = 0.0f;
            lp.windowAnimations = android.R.anim.fade_in;
            window.setAttributes(lp);

            choiceDialog.setContentView(R.layout.custom_sharing_dialog);


            ListView appsList = (ListView)(choiceDialog.findViewById(R.id.custom_share_list));

            List<App> mApps = loadInstalledApps();

            mAppListAdapter = new AppListAdapter(this);
            mAppListAdapter.setListItems(mApps);
            appsList.setAdapter(mAppListAdapter);
            // Load the app icons in the background
            LoadIconsTask task = new LoadIconsTask();
            task.execute(mApps.toArray(new App[mApps.size()]));
            appsList.setOnItemClickListener(new OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                    // Stays null when Twitter is chosen without an account, so no share event is
                    // logged.
                    String trackingEvent = null;
                    App app = (App) parent.getItemAtPosition(position);
                    if(app.getPackageName().equals("com.twitter.android")){
                        choiceDialog.dismiss();
                        //Check weather Twitter is login or not.
                        if(isTwitterLoggedIn()) {
                            sendToShareIntent(app.getPackageName());
                            trackingEvent = "Twitter Share";
                        } else {
                            showToast("Please Sign In to Twitter account using native app.");
                        }
                    } else {
                        choiceDialog.dismiss();
                        sendToShareIntent(app.getPackageName());
                        // These are substring checks on the package name. com.facebook.orca counts
                        // as Facebook and com.android.email as Email, while com.google.android.gm
                        // contains no "mail" and logs the generic Share.
                        if (app.getPackageName().contains("facebook")) {
                            trackingEvent = "Facebook Share";
                        } else if (app.getPackageName().contains("mail")) {
                            trackingEvent = "Email Share";
                        } else {
                            trackingEvent = "Share";
                        }
                    }
                    if(trackingEvent != null) {
                        Analytics.logSocialEvent(trackingEvent, getStoryUrl());
                        WhizGoogleAnalytics.logSocialEvent(trackingEvent, getStoryUrl(), mSection.mLabel, mSection.mSearchTerm);
                    }
                }
            });
            choiceDialog.getWindow().getAttributes().windowAnimations = R.style.GrowDialog;
            choiceDialog.show();
            choiceDialog.setCancelable(true);
            choiceDialog.setCanceledOnTouchOutside(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Any device account whose type contains the Twitter package name counts as signed in. An
     * exception gives false.
     */
    protected boolean isTwitterLoggedIn() {
        try {
            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccounts();
            for (Account accout : accounts) {
                if (accout.type.contains("com.twitter.android")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the URI of the current page's item, or null if the list or pager is unavailable or
     * the index is out of range.
     */
    public String getStoryUrl() {
        String url = null;
        try {
            url = mContentList.get(mPager.getCurrentItem()).getUri();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Builds the share text on a new thread and starts ACTION_SEND aimed at the chosen package.
     * Any exception is only printed.
     */
    private void sendToShareIntent(final String actInfo) {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    AppPrefs appPrefs = new AppPrefs(StoryView.this);
                    String pName = appPrefs.getPaperName();
                    final int currentItem = mPager.getCurrentItem();
                    String title = mContentList.get(currentItem).getTitle();
                    title = Utils.stripHTMLTags(title);
                   String url = mContentList.get(currentItem).getUri();

                    String msgText;
                    if(actInfo.equals("com.twitter.android")) {
                        // Titles over 80 characters are cut to 80 plus "...", the link is
                        // shortened, and the handle is appended if one is set. An unset handle
                        // leaves a trailing space.
                        if (title.length() > 80) {
                            title = title.substring(0, 80) + "...";
                        }
                        String twitterHandleStr = new ConfigPrefs.AppPrefs(StoryView.this).getTwitterHandle();
                        String twitterHandle = "";
                        if (twitterHandleStr != null && !twitterHandleStr.equals("")) {
                            twitterHandle = twitterHandleStr;
                        }
                        url = NetworkHelper.createShortUrl(url);
                        msgText = title + " " + url + " " + twitterHandle;
                    } else {
                        // Gives three labelled blocks: the title, the link, and the paper name
                        // from preferences.
                        msgText = "Title:\n" + title
                                + "\n\n" + "Link:\n" + url
                                + "\n\n" + "(Sent from " + pName + ")";
                    }

                    // Set intent to launch on the ActivityType of interest.
                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");

                    // Only the two mail apps get a subject line; every target gets the text.
                    if (StringUtils.equals(actInfo, "com.android.email")
                            || StringUtils.equals(actInfo, "com.google.android.gm")) {
                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Article from " + pName);
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                    } else {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                    }

                    // Set package to correspond with indexed package within list
                    // of installed apps.
                    targetedShareIntent.setPackage(actInfo);
                    startActivity(targetedShareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * Keeps only the packages in the fixed list that accept a text/plain ACTION_SEND, in the
     * list's order and at most once each. Apps that are not installed are left out, and an
     * exception returns null.
     */
    private List<App> loadInstalledApps() {
        List<App> mApps = null;
        try {
            mApps = new ArrayList<App>();

            // Sequence of apps as it should be displayed in share dialog.
            String[] aAppSequenceToDisplay = {"com.facebook.katana",                                    "com.twitter.android",
                                              "com.google.android.apps.plus",                           "com.android.email",
                                              "com.google.android.gm",                                  "com.android.mms",
                                              "com.ideashower.readitlater.pro",       /*Pocket*/        "com.instapaper.android", //Instapaper
                                              "com.facebook.orca",                                        "com.whatsapp"};

            Intent mainIntent = new Intent(android.content.Intent.ACTION_SEND, null);
            mainIntent.setType("text/plain");

            List<ResolveInfo> allAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);
            PackageManager pm = getPackageManager();

            for (String packageName : aAppSequenceToDisplay) {
                for (ResolveInfo info : allAppsList) {
                    String actInfo =  info.activityInfo.packageName;
                    // break stops at the first matching activity, so an app with several share
                    // targets appears once.
                    if (packageName.equals(actInfo)) {
                        App app = new App();
                        app.setTitle(info.activityInfo.loadLabel(pm).toString());
                        app.setPackageName(actInfo);
                        mApps.add(app);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mApps = null;
        }
        return mApps;
    }
    
    /**
     * Acts only when the visibility actually changes. It animates the header in or out and moves
     * the quick list to sit below the header or at the top to match.
     */
    public void showHeader(int newVisibility) {
        if ( mHeader.getVisibility() != newVisibility ) {
            Animation anim;
            RelativeLayout.LayoutParams params = null;
            if (mStoriesList != null) {
                params = (RelativeLayout.LayoutParams) mStoriesList.getLayoutParams();
            }
            if ( newVisibility == View.VISIBLE ) {
                anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
                if (params != null) {
                    // addRule with 0 removes a rule, so the list drops its top alignment and sits
                    // below the header.
                    params.addRule( RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule( RelativeLayout.BELOW, R.id.header);
                }
            } else {
                anim = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
                if (params != null) {
                    params.addRule( RelativeLayout.ALIGN_PARENT_TOP );
                    params.addRule( RelativeLayout.BELOW, 0);
                }
            }
            if (params != null) {
                mStoriesList.setLayoutParams(params);
            }
            mHeader.startAnimation(anim);
            mHeader.setVisibility(newVisibility);
        }
    }

    /**
     * With in-app billing enabled and ignoreIAP false, the subscription web view opens and its
     * result returns under LOGIN_REQUEST. Otherwise a login dialog reports back through
     * onLoginStatusChanged. Always returns true.
     */
    public boolean showLoginPage(boolean ignoreIAP) {
        boolean bUseIAP = IABConfig.useIAP(this);
        if (!ignoreIAP && bUseIAP) {
            Intent intent = new Intent(this, SubscriptionPromptWebview.class);
            intent.putExtra("CallerActivity", StoryView.class);
            startActivityForResult(intent, LOGIN_REQUEST);
        }
        else {
            LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
            loginDialogFragment.setLoginStatusListener(this);
            loginDialogFragment.show(getSupportFragmentManager(), LoginDialogFragment.TAG);
        }

        return true;
    }

    /**
     * Recreates every page, since getItemPosition returns POSITION_NONE.
     */
    public void reloadStories() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        rotateView(position);
    }
    
    /**
     * Changing the page fires onPageSelected, which updates the header and the list selection.
     */
    private void rotateView(int position) {
        mPager.setCurrentItem(position);
    }

    /**
     * Creates one fragment per page, chosen by item type. The count is fixed at construction and
     * must not exceed mContentList's size, because getItem indexes that list.
     */
    private class StoryPagerAdapter extends FragmentStatePagerAdapter {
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
            Fragment detailFragment;
            ContentItem contentItem = mContentList.get(position);
            String newsItemType = contentItem.getType();
            if (newsItemType.equals("gallery")) {
                detailFragment = GalleryDetailFragment.newInstance(position);
            } else if (newsItemType.equals("video") ||
                       newsItemType.equals("audio")) {
                detailFragment = VideoDetailFragment.newInstance(position);
            } else {
                detailFragment = StoryDetailFragment.newInstance(position);
            }

            return detailFragment;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page instead of
            // keeping the existing fragments.
            return POSITION_NONE;
        }
    }

    /**
     * Looks up each app's launcher icon off the UI thread and hands the package-to-icon map to the
     * adapter. onPostExecute then redraws the list on the UI thread.
     */
    private class LoadIconsTask extends AsyncTask<App, Void,  Void > {

        protected  Void doInBackground(App... apps) {
            Map<String, Drawable> map = new HashMap<String, Drawable>();
            final PackageManager pm = getApplicationContext().getPackageManager();
            Drawable drawable;
            Intent intent ;
            for (App app : apps) {
                final String pkgName = app.getPackageName();
                try {
                    drawable = null;
                    intent = pm.getLaunchIntentForPackage(pkgName);
                    // Apps without a launch intent, or whose lookup fails, map to a null icon.
                    if (intent != null) {
                        drawable = pm.getActivityIcon(intent);
                    }
                } catch (Exception e) {
                    drawable = null;
                    e.printStackTrace();
                }
                map.put(app.getPackageName(), drawable);
            }
            mAppListAdapter.setIcons(map);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mAppListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds rows for the quick stories list from mContentList, not from the ArrayAdapter's own
     * storage, which is never filled. The -1 resource id passed to super goes unused, because
     * getView inflates its own row layout.
     */
    private class ListArrayAdapter extends ArrayAdapter<ContentItem> {
        private final DisplayImageOptions imgOptions;

        public ListArrayAdapter(Context context) {
           super(context, -1);
           imgOptions = Utils.getImageOptions();
        }

        /**
         * Parses the item's media list as JSON. Returns true only if the array has at least one
         * slot and every non-null entry has type video or audio, ignoring case. An empty array
         * gives false, while "[null]" gives true because allVideos is set after each slot.
         * Malformed JSON throws, and getView catches it.
         */
        private boolean hasAllVideos(String data) throws JSONException {
        	boolean allVideos = false;

        	JSONArray jarray = new JSONArray(data);
			for (int i = 0, icount = jarray.length(); i < icount; i++) {
       			if (!jarray.isNull(i)) {
       				String media_type = jarray.getJSONObject(i).optString("type");
       				if ((!media_type.equalsIgnoreCase("video")) &&
						(!media_type.equalsIgnoreCase("audio"))) {
       				    return false;
       				}
       			}
				allVideos = true;
			}
			return allVideos;
        }

        @Override
        public int getCount() {
            return mContentList != null ? mContentList.size() : 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
           try {
              ViewHolder viewHolder = null;
              // Recycled rows carry their ViewHolder as a tag; new rows are inflated and get one.
              // holder.position records only the position at inflation.
              if (v != null) {
                 viewHolder = (ViewHolder) v.getTag();
              }

              if (v == null) {
                 v = View.inflate(StoryView.this, R.layout.quick_story_list_row, null);

                 viewHolder = new ViewHolder();
                 viewHolder.position = position;
                 viewHolder.title = (TextView)v.findViewById(R.id.title);
                 viewHolder.thumb = (ImageView)v.findViewById(R.id.thumbnail);
                 viewHolder.type = v.findViewById(R.id.type);
                 viewHolder.thumbsLayout = v.findViewById(R.id.thumbsLayout);
                 v.setTag(viewHolder);
              }

              ContentItem lstItem = mContentList.get(position);
              if (lstItem != null) {
                 viewHolder.title.setText(Utils.stripHTMLTags(lstItem.getTitle()));
                 String url = lstItem.getIconPath();
                 if (!TextUtils.isEmpty(url)) {
                     viewHolder.thumbsLayout.setVisibility(View.VISIBLE);
                     ImageLoader.getInstance().displayImage(url, viewHolder.thumb, imgOptions);
                     // The video marker shows only when the item has video and every media entry
                     // is video or audio.
                     if ( lstItem.hasVideo() && hasAllVideos(lstItem.getMediaList()) ) {
                         viewHolder.type.setVisibility(View.VISIBLE);
                     } else {
                         viewHolder.type.setVisibility(View.GONE);
                     }
                 } else {
                	 viewHolder.thumbsLayout.setVisibility(View.GONE);
                 }
              }
           } catch (Exception e) {
              e.printStackTrace();
           }

           // Fallback for a null row, which happens only if inflation threw.
           return v == null ? new View(StoryView.this): v;
        }

        class ViewHolder {
           public int position;
           public TextView title;
           public ImageView thumb;
           public View type;
           public View thumbsLayout;
        }
     }
}
