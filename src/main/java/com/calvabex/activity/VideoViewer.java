/*
 * Plays a list of media items full screen with a custom controller, optional ads, captions,
 * sharing and hand-off to a Cast receiver. onCreate either builds a one-item list from intent
 * extras (article and live modes) or takes SectionFront's list with a start index, then
 * setupVideoView wires the layout and starts the chain playPrerollAd, onActivityResult, playVideo
 * (pay meter gate) and startVideo. The VideoView's prepared, completion and error callbacks drive
 * the rest: onPrepared sizes the view and starts a seek-bar thread, and onCompletion advances the
 * index or closes the activity. mCurrentVideoIndex, mVideoView and the isPlaying, isPaused and
 * isAdPlaying flags are shared by all these paths, so setupVideoView must run before any method
 * that touches the views.
 */
package com.calvabex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.flixster.android.captioning.CaptionView;
import com.flixster.android.captioning.CaptionedPlayer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.shareintentutils.App;
import com.calvabex.shareintentutils.AppListAdapter;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * VideoViewer
 * <p/>
 * Class for displaying Videos for a Category
 *
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class VideoViewer extends MFActivity
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        View.OnTouchListener,
        View.OnClickListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        SeekBar.OnSeekBarChangeListener {

    // Result code that onActivityResult treats, for the pre-roll request, as the user backing out;
    // it closes the activity instead of playing the item.
    public final static int RESULT_USER_CANCELLED = 3;
    // Request code for ExpandedControlsActivity, started by loadRemoteMedia; its result decides
    // whether local playback seeks, advances to the next item or the activity finishes.
    private static final int CHROME_CAST = 4;
    private VideoView mVideoView = null;
    private TextView mVideoTitle = null;
    private LinearLayout mBusyIcon = null, mAdvtBanner = null;
    private SeekBar mSeekBar = null, mVolumeBar = null;
    private TextView mCurrentPosition = null, mDuration = null;
    private ImageButton btnPlayPause = null;
    private ImageButton btnScaleVideo = null;
    // Items played in order. In section and timeline modes this is assigned by reference from
    // SectionFront.mContentList, so changes to that static list are visible here.
    private List<ContentItem> mContentList = null;
    // Index into mContentList of the item now loaded; prev, next, completion and the cast result
    // move it, and updateNavButtonsState is called after each move to keep the buttons in step.
    private int mCurrentVideoIndex;
    // Single-item modes: article and live build a one-entry list, while timeline uses the section
    // list; all three skip the pay meter and close on completion instead of advancing.
    private boolean isFromTimeline, isCalledFromArticleView, isLiveTV;
    private String mSectionLabel = null;
    private VideoCCPlayer mVideoCCPlayer = null;
    // isPlaying is set only in onPrepared and cleared on a new start, completion and error; it
    // gates rewind and forward. isPaused tells onResume that playback was stopped and should
    // restart.
    private boolean isPlaying = false, isPaused = false;
    // Millisecond position saved by onPause and restored by onResume after a restart.
    private int currentPosition = 0;
    private boolean isControllerVisible = true;
    // Section ad URL played in the VideoView before the first item; it is read from the intent
    // only in section mode.
    private String mAdUrl = null;
    // resumeVideo becomes false once the cast expanded controls return OK, so onResume no longer
    // restarts local playback while the receiver plays.
    private boolean isAdPlaying = false, isAdvtBannerVisible = false, resumeVideo = true;
    private MediaRouteButton mMediaRouteButton;
    private CastSession mCastSession;
    private String mUrlToShare;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private AppListAdapter mAppListAdapter;

    // Current scale mode; onPrepared reapplies it to each new item, so a user's choice carries
    // over from one video to the next.
    private VideoScale mVideoScale = VideoScale.SCALE_TO_FIT;
    // Pixel size reported by the MediaPlayer in onPrepared, used by scaleVideo; both stay 0 until
    // the first item is prepared.
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private String storyUrl = null;
    // Request code for the VideoPreRollAd activity started by playPrerollAd.
    private final int PRE_ROLL_AD = 2;
    private String mPrerollAdUrl = null;
    // Value returned by the expanded controls in the seekbar_progress extra; 0 means nothing to do
    // and 100 means the remote item ended.
    int seekbar_progress = 0;
    // Hides the ad banner; posted 3000 ms after the ad is prepared or the banner is reshown by a
    // tap, and removed before each repost so only one hide is pending at a time.
    private final Runnable hideTopBand = new Runnable() {
        public void run() {
            mAdvtBanner.setVisibility(View.INVISIBLE);
            isAdvtBannerVisible = false;
        }
    };

    /**
     * Activity lifecycle overrides
     */

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Three booleans select the mode: FromMediaViewer, timeline and isLiveVideo. Each later
        // branch tests them instead of the list size.
        final Intent i = getIntent();
        isCalledFromArticleView = i.getBooleanExtra("FromMediaViewer", false);
        isFromTimeline = i.getBooleanExtra("timeline", false);
        isLiveTV = i.getBooleanExtra("isLiveVideo", false);

        // Cast is set up only when configured. If getSharedInstance throws, mCastSession stays
        // null and every cast path returns early or falls back to local playback.
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            setupCastListener();
            try {
                mCastSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isCalledFromArticleView) {
            storyUrl = i.getStringExtra("story_url");
        }
        mSectionLabel = i.getStringExtra("section_label");
        mPrerollAdUrl = i.getStringExtra("preroll_ad_url");

        // An empty pre-roll URL is turned into null because playPrerollAd only tests for null;
        // without this an empty string would start the ad activity.
        if (mPrerollAdUrl != null && mPrerollAdUrl.length() == 0) {
            mPrerollAdUrl = null;
        }

        // Article and live modes wrap the extras into a one-entry Vector at index 0, so the rest
        // of the class can treat them like a list; other modes read the shared section list and
        // the selected index.
        if (isCalledFromArticleView || isLiveTV) {
            mContentList = new Vector<ContentItem>(1);
            ContentItem ci = new ContentItem();
            ci.setTitle(i.getStringExtra("video_title"));
            ci.setUrl(i.getStringExtra("video_url"));
            ci.setIconPath(i.getStringExtra("video_icon"));
            ci.setType(i.getStringExtra("media_type"));
            ci.setShareUrl(i.getStringExtra("share_url"));
            mContentList.add(ci);
            mCurrentVideoIndex = 0;
        } else {
            mContentList = SectionFront.mContentList;
            mCurrentVideoIndex = i.getIntExtra("selected_video_index", 0);
            mAdUrl = i.getStringExtra("ad_url");
        }

        // isFirst true makes setupVideoView start playback, either the section ad or the pre-roll
        // chain.
        setupVideoView(true);
    }

    protected void onPause() {
        // Only a playing video saves its position; the play icon is set so the button matches the
        // paused state when the user returns.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            currentPosition = mVideoView.getCurrentPosition();
            isPaused = true;
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        }
        // Paired with setSessionManagerListener in onResume, so session callbacks are attached
        // only while the activity is in the foreground.
        ChromeCastUtils.removeSessionManagerListener(this, mSessionManagerListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts then seeks to the position saved in onPause; resumeVideo false after a cast
        // hand-off keeps local playback stopped.
        if ((mVideoView != null) && isPaused && resumeVideo) {
            mVideoView.start();
            mVideoView.seekTo(currentPosition);
            isPaused = false;
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        }
        ChromeCastUtils.setSessionManagerListener(this, mSessionManagerListener);
    }


    private void setupCastListener() {
        // Starting or resuming a session sends the current item to the receiver, ending or failing
        // calls onApplicationDisconnected, which does nothing, and the transitional callbacks are
        // ignored.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            private void onApplicationConnected(CastSession castSession) {
                try {
                    mCastSession = castSession;
                    // Toggles local playback (pausing a running video) and loads the item remotely
                    // from the local position in milliseconds; an out-of-range index or any other
                    // exception is caught and logged.
                    if (null != mContentList.get(mCurrentVideoIndex)) {
                        updatePlayPauseButton();
                        int start = (mSeekBar == null) ? 0 : mVideoView.getCurrentPosition();
                        loadRemoteMedia(start, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private void onApplicationDisconnected() {

            }
        };
    }

    private void loadRemoteMedia(int position, boolean autoPlay) {
        // Returns silently without a session or remote client. Otherwise the receiver loads
        // buildMediaInfo at the given millisecond position, and ExpandedControlsActivity opens
        // with CHROME_CAST so its result returns to onActivityResult.
        if (mCastSession == null) {
            return;
        }
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();

        if (remoteMediaClient == null) {
            return;
        }
        remoteMediaClient.load(buildMediaInfo(), autoPlay, position);
        Intent i = new Intent(VideoViewer.this, ExpandedControlsActivity.class);
        startActivityForResult(i, CHROME_CAST);
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user cancels the pre-roll ad, the activity closes; any other result goes on to
        // the content, behind the pay meter check in playVideo.
        if (requestCode == PRE_ROLL_AD) {
            if (resultCode == RESULT_USER_CANCELLED) {
                finish();
            } else {
                playVideo();
            }
        } else if (requestCode == 153) {
            // Request code 153 is checked the same way startVideo is reached after the pay meter.
            // When the meter is off, or the result code is 2, the video is treated as subscribed.
            // Otherwise the subscription status decides whether to play or close.
            Subscription.Status status = null;

            if (!PayMeterOverlay.isPayMeterEnabled(this)) {
                status = Subscription.Status.SL_SUBSCRIBED;
            } else if (resultCode == 2) {
                status = Subscription.Status.SL_SUBSCRIBED;
            } else {
                status = Subscription.getStatus(VideoViewer.this, mContentList.get(mCurrentVideoIndex));
            }
            if (status == Subscription.Status.SL_SUBSCRIBED) {
                startVideo();
            } else {
                finish();
            }
        } else if (requestCode == CHROME_CAST) {
            // On OK the local video is toggled, which pauses it if it runs. A progress of 100 ends
            // the item: single-item modes finish, section mode advances like next or finishes
            // after the last item. Other non-zero values go unchanged to seekTo, and any non-OK
            // result closes the activity.
            if (resultCode == RESULT_OK) {
                resumeVideo = false;
                updatePlayPauseButton();

                if (data != null) {
                    seekbar_progress = data.getIntExtra("seekbar_progress", 0);
                    Log.w("SeekBar Progress", "" + seekbar_progress);
                    if (seekbar_progress != 0) {
                        if (seekbar_progress == 100) {
                            if (isLiveTV || isFromTimeline || isCalledFromArticleView) {
                                finish();
                            } else {
                                if (mCurrentVideoIndex < mContentList.size() - 1) {
                                    ++mCurrentVideoIndex;
                                    updateNavButtonsState();
                                    playPrerollAd();
                                } else {
                                    finish();
                                }
                            }

                        } else {
                            mVideoView.seekTo(seekbar_progress);
                        }
                    }
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Inflates the player layout and wires up its controls.
     */
    private void setupVideoView(boolean isFirst) {
        // setContentView replaces every view, so all view fields and listeners are reassigned
        // below; onCompletion relies on this when it rebuilds the layout with isFirst false.
        setContentView(R.layout.video_viewer);

        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            mMediaRouteButton = ChromeCastUtils.setUpChromecastButton(this, false);
        } else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }

        // On first setup in single-item modes the prev and next buttons get their icons, an opaque
        // grey tint and are disabled; updateNavButtonsState at the end then sets their state from
        // the index and list size.
        if (isFirst && (isCalledFromArticleView || isFromTimeline || isLiveTV)) {
            ((ImageButton) findViewById(R.id.prev)).setImageResource(android.R.drawable.ic_media_previous);
            ((ImageButton) findViewById(R.id.prev)).setColorFilter(0xff666666, PorterDuff.Mode.SRC_ATOP);
            ((ImageButton) findViewById(R.id.prev)).setEnabled(false);
            ((ImageButton) findViewById(R.id.next)).setImageResource(android.R.drawable.ic_media_next);
            ((ImageButton) findViewById(R.id.next)).setColorFilter(0xff666666, PorterDuff.Mode.SRC_ATOP);
            ((ImageButton) findViewById(R.id.next)).setEnabled(false);
        }

        // Live streams hide scaling, rewind, forward and the seek bar, but mSeekBar is still
        // looked up and wired below, because other methods use it without a null check.
        if (isLiveTV) {
            findViewById(R.id.scaleVideo).setVisibility(View.GONE);
            findViewById(R.id.rewind).setVisibility(View.GONE);
            findViewById(R.id.forward).setVisibility(View.GONE);
            findViewById(R.id.seekBar).setVisibility(View.GONE);
        }

        mVideoTitle = (TextView) findViewById(R.id.title);

        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);

        // The volume bar uses raw STREAM_MUSIC index units: with a stream maximum of 15 the bar
        // runs 0 to 15, and onProgressChanged writes the progress straight back as the volume.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mVolumeBar = (SeekBar) findViewById(R.id.volumeBar);
        mVolumeBar.setMax(max);
        mVolumeBar.setProgress(currentVolume);
        mVolumeBar.setOnSeekBarChangeListener(this);

        mCurrentPosition = (TextView) findViewById(R.id.currentPosition);
        mDuration = (TextView) findViewById(R.id.duration);
        mBusyIcon = (LinearLayout) findViewById(R.id.busyIcon);
        mBusyIcon.bringToFront();
        btnScaleVideo = (ImageButton) findViewById(R.id.scaleVideo);
        btnScaleVideo.setOnClickListener(this);
        btnPlayPause = (ImageButton) findViewById(R.id.playPause);
        btnPlayPause.setOnClickListener(this);
        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.rewind).setOnClickListener(this);
        findViewById(R.id.forward).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);
        findViewById(R.id.titleLayout).bringToFront();

        // A new caption player is created for each layout, so captions are tied to the VideoView
        // found below.
        mVideoCCPlayer = new VideoCCPlayer();

        // The VideoView's prepared, completion and error callbacks drive onPrepared, onCompletion
        // and onError; touches on the video or the main view toggle the overlays through onTouch.
        mVideoView = (VideoView) findViewById(R.id.video);
        mVideoView.setZOrderMediaOverlay(false);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnTouchListener(this);
        findViewById(R.id.mainView).setOnTouchListener(this);

        // Only the first setup starts playback. With a section ad URL the ad plays in this
        // VideoView with its banner shown and isAdPlaying set; onCompletion then clears the flag
        // and calls playVideo, so the pre-roll activity is not used for that first item. Otherwise
        // the pre-roll step starts now.
        if (isFirst) {
            if (mAdUrl != null) {
                isAdPlaying = true;
                isAdvtBannerVisible = true;
                mAdvtBanner = (LinearLayout) findViewById(R.id.advtBanner);
                mAdvtBanner.setVisibility(View.VISIBLE);
                mAdvtBanner.bringToFront();
                mVideoView.setVideoURI(Uri.parse(mAdUrl));
                mVideoView.requestFocus();
                mVideoView.start();
            } else {
                playPrerollAd();
                Log.d("", "VideoViewer:setupVideoView()");
            }
        }
        updateNavButtonsState();
    }

    private void playPrerollAd() {
        // Entry point for each item: with a pre-roll URL VideoPreRollAd runs first and
        // onActivityResult continues with playVideo unless the user cancelled; without one,
        // playVideo runs at once.
        if (mPrerollAdUrl != null) {
            Intent intent = new Intent(this, VideoPreRollAd.class);
            intent.putExtra("preroll_ad_url", mPrerollAdUrl);
            startActivityForResult(intent, PRE_ROLL_AD);
        } else {
            playVideo();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Stops the seek-bar thread before leaving; before onPrepared this is the unstarted
            // placeholder thread, and interrupting it has no effect.
            updateSeekBar.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onBackPressed();
    }

    /**
     * OnClickListener override
     */

    public void onClick(View view) {
        // Buttons are matched by view id; the back, share and volume ids are not registered in
        // setupVideoView, so their clicks come from listeners set elsewhere.
        int id = view.getId();
        if (id == R.id.back) {
            updateSeekBar.interrupt();
            this.finish();
        } else if (id == R.id.share) {
            getSharingChoice();
        } else if (id == R.id.volumeMin) {
            // Sets the stream volume and mirrors it on the bar; setProgress calls
            // onProgressChanged when the value changes, which writes the same volume again.
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            mVolumeBar.setProgress(0);
        } else if (id == R.id.volumeMax) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
            mVolumeBar.setProgress(max);
        } else if (id == R.id.scaleVideo) {
            scaleVideo(null);
        } else if (id == R.id.rewind) {
            // Rewind jumps 5000 ms back and forward 3000 ms ahead, so at 20000 ms they seek to
            // 15000 and 23000. Both need isPlaying, so they do nothing before onPrepared or after
            // completion or an error.
            try {
                if (isPlaying && mVideoView.canSeekBackward()) {
                    mVideoView.seekTo(mVideoView.getCurrentPosition() - 5000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.playPause) {
            updatePlayPauseButton();
        } else if (id == R.id.forward) {
            try {
                if (isPlaying && mVideoView.canSeekForward()) {
                    mVideoView.seekTo(mVideoView.getCurrentPosition() + 3000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.prev) {
            // Prev and next stay within the list bounds and restart the chain through
            // playPrerollAd; startVideo reuses the current views, so setupVideoView is not called
            // here.
            if (mCurrentVideoIndex > 0) {
                --mCurrentVideoIndex;
                updateNavButtonsState();
                playPrerollAd();
            }
        } else if (id == R.id.next) {
            if (mCurrentVideoIndex < (mContentList.size() - 1)) {
                ++mCurrentVideoIndex;
                updateNavButtonsState();
                playPrerollAd();
            }
        } else if (id == R.id.done) {
            updateSeekBar.interrupt();
            this.finish();
        }
    }

    private void updateNavButtonsState() {
        // Next is disabled at the last index and prev at index 0. Disabled buttons get an opaque
        // grey tint and enabled ones a translucent white tint; a one-item list disables both.
        ImageButton ib = (ImageButton) findViewById(R.id.next);
        if (mCurrentVideoIndex == (mContentList.size() - 1)) {
            ib.setColorFilter(0xff666666, PorterDuff.Mode.SRC_ATOP);
            ib.setEnabled(false);
        } else {
            ib.setColorFilter(0xaaffffff, PorterDuff.Mode.SRC_ATOP);
            ib.setEnabled(true);
        }
        ib = (ImageButton) findViewById(R.id.prev);
        if (mCurrentVideoIndex == 0) {
            ib.setColorFilter(0xff666666, PorterDuff.Mode.SRC_ATOP);
            ib.setEnabled(false);
        } else {
            ib.setColorFilter(0xaaffffff, PorterDuff.Mode.SRC_ATOP);
            ib.setEnabled(true);
        }
    }

    public void updatePlayPauseButton() {
        try {
            // Toggles on the VideoView's real state rather than isPaused, and the icon shows the
            // action the next tap performs. The button, a cast connection and the cast result all
            // call this, so each pauses a running video and starts a stopped one.
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                isPaused = true;
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
            } else {
                isPaused = false;
                mVideoView.start();
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getSharingChoice() {

        try {
            final Dialog choiceDialog = new Dialog(VideoViewer.this);
            choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The dialog window is placed at the bottom edge of the back button with no background
            // dimming.
            Window window = choiceDialog.getWindow();
            int y = findViewById(R.id.back).getBottom();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.y = y;
            wlp.dimAmount = 0;
            wlp.windowAnimations = android.R.anim.fade_in;
            window.setAttributes(wlp);

            choiceDialog.setContentView(R.layout.custom_sharing_dialog);

            ListView appsList = (ListView) choiceDialog.findViewById(R.id.custom_share_list);
            // The app list is built synchronously with labels only, and LoadIconsTask fills the
            // icons later. If loadInstalledApps returns null, toArray throws, the catch logs it
            // and the dialog is not shown.
            List<App> mApps = loadInstalledApps();
            mAppListAdapter = new AppListAdapter(this);
            mAppListAdapter.setListItems(mApps);
            appsList.setAdapter(mAppListAdapter);
            new LoadIconsTask().execute(mApps.toArray(new App[mApps.size()]));
            appsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The one package tested by name is shared only when isTwitterLoggedIn finds a
                    // matching account, otherwise a toast asks the user to sign in; the dialog
                    // closes before either outcome.
                    App selectedApp = (App) parent.getItemAtPosition(position);
                    if (selectedApp.getPackageName().equals("com.twitter.android")) {
                        choiceDialog.dismiss();
                        if (isTwitterLoggedIn())
                            sendToShareIntent(selectedApp.getPackageName());
                        else
                            Toast.makeText(VideoViewer.this, "Please Sign In to Twitter account using native app.", Toast.LENGTH_SHORT).show();
                    } else {
                        choiceDialog.dismiss();
                        sendToShareIntent(selectedApp.getPackageName());
                    }
                }
            });
            // The grow animation is set on the live window attributes after the fade-in set
            // earlier, so it is the one in effect when the dialog shows.
            choiceDialog.getWindow().getAttributes().windowAnimations = R.style.GrowDialog;
            choiceDialog.show();
            choiceDialog.setCancelable(true);
            choiceDialog.setCanceledOnTouchOutside(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected boolean isTwitterLoggedIn() {
        // Returns true when any device account type contains the package name; an empty account
        // list or any exception while reading accounts gives false.
        try {
            AccountManager am = AccountManager.get(this);
            Account[] ac = am.getAccounts();
            for (Account accout : ac) {
                if (accout.type.contains("com.twitter.android"))
                    return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void sendToShareIntent(final String packageName) {
        // The message is built and sent on a new thread, so the preference reads and
        // NetworkHelper.createShortUrl run off the UI thread.
        Thread shareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String paperName = new ConfigPrefs.AppPrefs(VideoViewer.this).getPaperName();
                    String videoTitle = mContentList.get(mCurrentVideoIndex).getTitle();
                    // An empty title falls back to a text built from the paper name, and HTML tags
                    // are stripped either way before the title goes into the message.
                    if (StringUtils.isEmpty(videoTitle)) {
                        videoTitle = "Video From" + new ConfigPrefs.AppPrefs(VideoViewer.this).getPaperName();
                    }
                    videoTitle = Utils.stripHTMLTags(videoTitle);
                    String storyUrl=mUrlToShare;
                    if (!storyUrl.startsWith("http://") && !storyUrl.startsWith("https://")) {
                        storyUrl = ("http://" + storyUrl);
                    }
                    String msgText = "";
                    // For the package tested by name, the title is cut to 80 characters plus
                    // "...", so a 100-character title becomes 83, and is followed by the short URL
                    // and the handle; a null handle becomes empty. Other apps get a multi-line
                    // text with title, link and paper name.
                    if (packageName.equals("com.twitter.android")) {
                        if (videoTitle.length() > 80) {
                            videoTitle = videoTitle.substring(0, 80) + "...";
                        }
                        String twitterHandleStr = new ConfigPrefs.AppPrefs(VideoViewer.this).getTwitterHandle();
                        if (twitterHandleStr == null || twitterHandleStr.equals("")) {
                            twitterHandleStr = "";
                        }
                        String shortUrl = NetworkHelper.createShortUrl(storyUrl);
                        msgText = videoTitle + " " + shortUrl + " " + twitterHandleStr;
                    } else {
                        msgText = "Title:\n" + videoTitle + "\n\nLink:\n" + storyUrl + "\n\n(Sent from " + paperName + ")";
                    }
                    Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");
                    // The two mail packages also get a subject line; every package gets the same
                    // body text.
                    if (StringUtils.equals(packageName, "com.android.email") || StringUtils.equals(packageName, "com.google.android.gm")) {
                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Article from " + paperName);
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                    } else {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                    }

                    // setPackage limits the send intent to the chosen app, so no system chooser is
                    // shown.
                    targetedShareIntent.setPackage(packageName);
                    startActivity(targetedShareIntent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        shareThread.start();
    }

    private List<App> loadInstalledApps() {
        // Crosses a fixed, ordered package list with the activities that handle ACTION_SEND of
        // text/plain. The result follows the fixed order, not the query order, and uninstalled
        // packages are skipped. The break keeps one entry per package even when an app offers
        // several share activities, using the first one's label. Any exception returns null.
        List<App> mApps = null;
        try {
            mApps = new ArrayList<App>();
            String[] pckgSequenceToDisplay = new String[]{"com.facebook.katana", "com.twitter.android", "com.google.android.apps.plus", "com.android.email", "com.google.android.gm", "com.android.mms",
                    "com.ideashower.readitlater.pro", "com.instapaper.android", "com.facebook.orca", "com.whatsapp"};
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
            PackageManager manager = getPackageManager();
            for (String pckgStr : pckgSequenceToDisplay) {
                for (ResolveInfo resolveInfo : resInfo) {
                    String app = resolveInfo.activityInfo.packageName;
                    if (pckgStr.equals(app)) {
                        App item = new App();
                        item.setTitle(resolveInfo.activityInfo.loadLabel(manager).toString());
                        item.setPackageName(app);
                        mApps.add(item);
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

    private class LoadIconsTask extends AsyncTask<App, Void, Void> {

        @Override
        protected Void doInBackground(App... apps) {
            // For each package the icon of its launch activity is loaded, or null when it has no
            // launch intent or the lookup fails; the map is keyed by package name, which the
            // adapter uses to match icons to rows.
            Map<String, Drawable> icons = new HashMap<String, Drawable>();

            PackageManager manager = getApplicationContext().getPackageManager();

            for (App app : apps) {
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

            // The icons are handed to the adapter on the background thread, and onPostExecute then
            // refreshes the list on the UI thread.
            mAppListAdapter.setIcons(icons);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mAppListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Touch events override, used to show/hide controller on touch.
     */

    public boolean onTouch(View view, MotionEvent motionevent) {
        // Only ACTION_UP acts, and true is returned so every touch event is consumed. While the ad
        // plays a tap toggles the banner, and reshowing it schedules a hide after 3000 ms;
        // otherwise the tap shows or hides the controller.
        if (motionevent.getAction() == MotionEvent.ACTION_UP) {
            if (isAdPlaying) {
                if (isAdvtBannerVisible) {
                    mAdvtBanner.setVisibility(View.INVISIBLE);
                } else {
                    mAdvtBanner.setVisibility(View.VISIBLE);
                    mVideoView.removeCallbacks(hideTopBand);
                    mVideoView.postDelayed(hideTopBand, 3000);
                }
                isAdvtBannerVisible = !isAdvtBannerVisible;
            } else if (!isControllerVisible) {
                mVideoView.post(showControls);
            } else {
                mVideoView.removeCallbacks(hideControls);
                mVideoView.post(hideControls);
            }
        }
        return true;
    }

    private final Runnable showControls = new Runnable() {
        // The flag check makes repeated posts harmless. Showing the overlays schedules
        // hideControls 10000 ms later, after removing any pending one so the timer restarts.
        public void run() {
            if (!isControllerVisible) {
                isControllerVisible = true;
                findViewById(R.id.titleLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.title).requestFocus();
                findViewById(R.id.controller).setVisibility(View.VISIBLE);
                findViewById(R.id.titleLayout).bringToFront();
                findViewById(R.id.controller).bringToFront();
                mVideoView.removeCallbacks(hideControls);
                mVideoView.postDelayed(hideControls, 10000);
            }
        }
    };

    private final Runnable hideControls = new Runnable() {
        // Hides the title and controller; the flag check means a second hide is a no-op.
        public void run() {
            if (isControllerVisible) {
                isControllerVisible = false;
                findViewById(R.id.titleLayout).setVisibility(View.INVISIBLE);
                findViewById(R.id.controller).setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Play the video for the current video index.
     */
    private void playVideo() {
        try {
            // The pay meter applies only in section mode. When the overlay is shown this returns,
            // and startVideo is then reached only through onActivityResult.
            if (!isLiveTV && !isFromTimeline && !isCalledFromArticleView) {
                if (PayMeterOverlay.showOverlayIfRequired(this, mContentList.get(mCurrentVideoIndex))) {
                    return;
                }
            }

            startVideo();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startVideo() {
        try {
            // Flags are reset before loading. A playing video has its seek-bar thread interrupted
            // and playback stopped, so the next onPrepared starts the only running updater.
            isPlaying = false;
            isPaused = false;
            if (mVideoView.isPlaying()) {
                updateSeekBar.interrupt();
                mVideoView.stopPlayback();
            }
            // A null title becomes an empty string so setText and the analytics calls get a value.
            final ContentItem ci = mContentList.get(mCurrentVideoIndex);
            String title = Utils.stripHTMLTags(ci.getTitle());
            if (null == title) {
                title = "";
            }
            mVideoTitle.setText(Utils.stripHTMLTags(title));
            mVideoTitle.requestFocus();

            mUrlToShare = ci.getShareUrl();
            String uri = ci.getUri();

            // The share button is shown when the item has a non-empty share URL; sendToShareIntent
            // reads that same field.
            if (mUrlToShare != null && mUrlToShare.length() != 0) {
                findViewById(R.id.share).setVisibility(View.VISIBLE);
            }

            // Caption views are prepared only when the item has a DFXP URI; items without one get
            // no caption setup.
            String caption = ci.getDfxpUri();

            if (caption != null) {
                setupCaptions();
            }

            Utils.log("xxx: " + uri);
            // Preparation is asynchronous: the busy icon shows and the seek bar stays at max 0
            // with "--:--" until onPrepared fills in the real duration.
            mVideoView.setVideoURI(Uri.parse(uri));
            mVideoView.seekTo(0);
            mVideoView.start();
            mBusyIcon.setVisibility(View.VISIBLE);
            mSeekBar.setProgress(0);
            mCurrentPosition.setText("00:00");
            mDuration.setText("--:--");
            mSeekBar.setMax(0);
            mSeekBar.setSecondaryProgress(0);

            // When a cast session is connected, local playback is paused (a toggle would start it,
            // as it is still preparing) and the item is sent to the receiver. Analytics for
            // starting playback are logged only on the local path.
            if (mCastSession != null && mCastSession.isConnected() && null != mContentList.get(mCurrentVideoIndex)) {

                mVideoView.pause();
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                loadRemoteMedia(mVideoView.getCurrentPosition(), true);

            } else {

                // A type equal to "video" in any case logs as Video, any other non-empty type logs
                // as Audio, and an empty type logs no media event; the other analytics calls run
                // regardless.
                String media_type = ci.getType();
                if (!TextUtils.isEmpty(media_type)) {
                    if (media_type.equalsIgnoreCase("video")) {
                        Analytics.logMediaEvent("Video", mSectionLabel, uri, title, "video", "p");
                    } else {
                        Analytics.logMediaEvent("Audio", mSectionLabel, uri, title, "audio", "p");
                    }
                }

                WhizGoogleAnalytics.logEvent("Video Interactions", "Thumbnail Viewed", uri, mSectionLabel, storyUrl, null);
                ComScoreAnalytics.onLogEvent("Video Interactions", "Thumbnail Viewed: " + uri + " Section Label: " + mSectionLabel);
                ActionX.logReadArticle(this, mSectionLabel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setup a Captioned VideoView with VideoCCPlayer handler
     */
    private void setupCaptions() {
        // Caption views the captions are rendered into
        final CaptionView[] captionViews = new CaptionView[4];
        // The four caption views come from the current layout, so this must run after
        // setupVideoView.
        captionViews[0] = (CaptionView) findViewById(R.id.caption1);
        captionViews[1] = (CaptionView) findViewById(R.id.caption2);
        captionViews[2] = (CaptionView) findViewById(R.id.caption3);
        captionViews[3] = (CaptionView) findViewById(R.id.caption4);

        ContentItem ci = mContentList.get(mCurrentVideoIndex);
        // The item's DFXP URI and the player's own handler are passed, so caption status messages
        // come back to captionHandler.
        mVideoCCPlayer.prepareCaptions(this, mVideoView, captionViews, ci.getDfxpUri(),
                mVideoCCPlayer.captionHandler);
    }

    /**
     * OnCompletionListener override
     */

    public void onCompletion(MediaPlayer player) {
        // Playback state is cleared and the updater stopped first, so no thread keeps polling a
        // finished video. A null item closes the activity.
        isPlaying = false;
        updateSeekBar.interrupt();
        ContentItem item = mContentList.get(mCurrentVideoIndex);
        ComScoreAnalytics.onMediaStop();
        if (null == item) {
            finish();
            return;
        }
        // Single-item modes log the finish and close the activity once their video ends. They
        // never advance. A section ad that ends goes on to the video below.
        if (!isAdPlaying && (isCalledFromArticleView || isFromTimeline || isLiveTV)) {

            String media_type = item.getType();
            if (!TextUtils.isEmpty(media_type)) {
                if (media_type.equalsIgnoreCase("video")) {
                    Analytics.logMediaEvent("Video", mSectionLabel, item.getUri(), item.getTitle(), "video", "f");
                } else {
                    Analytics.logMediaEvent("Audio", mSectionLabel, item.getUri(), item.getTitle(), "audio", "f");
                }
            }

            finish();
            return;
        }

        // An ended section ad hides its banner and calls playVideo for the same index, which
        // passes the pay meter before startVideo.
        if (isAdPlaying) {
            isAdPlaying = false;
            mAdvtBanner.setVisibility(View.INVISIBLE);
            playVideo();
        } else {
            // A section item with no media type closes the activity without logging. Otherwise the
            // finish event is logged and the next item gets a fresh layout and the pre-roll chain,
            // or the activity closes after the last item.
            String media_type = item.getType();
            if (TextUtils.isEmpty(media_type)) {
                finish();
                return;
            }
            if (media_type.equalsIgnoreCase("video")) {
                Analytics.logMediaEvent("Video", mSectionLabel, item.getUri(), item.getTitle(), "video", "f");
            } else {
                Analytics.logMediaEvent("Audio", mSectionLabel, item.getUri(), item.getTitle(), "audio", "f");
            }

            if (mCurrentVideoIndex < (mContentList.size() - 1)) {
                ++mCurrentVideoIndex;
                updateNavButtonsState();
                // setupVideoView(false) rebuilds the views without starting playback;
                // playPrerollAd then starts the next item in the new VideoView.
                setupVideoView(false);
                playPrerollAd();
            } else {
                finish();
            }
        }
    }

    /**
     * OnPreparedListener override
     */

    public void onPrepared(MediaPlayer player) {
        try {
            // An ad only schedules its banner hide; content shows the controller now and schedules
            // its hide after 10000 ms.
            mBusyIcon.setVisibility(View.INVISIBLE);
            if (isAdPlaying) {
                mVideoView.removeCallbacks(hideTopBand);
                mVideoView.postDelayed(hideTopBand, 3000);
            } else {
                mVideoView.removeCallbacks(showControls);
                mVideoView.post(showControls);
                mVideoView.removeCallbacks(hideControls);
                mVideoView.postDelayed(hideControls, 10000);
            }


            // The new size is stored before scaleVideo reapplies the current mode, since
            // scaleVideo reads these fields.
            mVideoHeight = player.getVideoHeight();
            mVideoWidth = player.getVideoWidth();

            if (mVideoScale == VideoScale.NO_SCALE) {
                scaleVideo(VideoScale.NO_SCALE);
            } else {
                scaleVideo(VideoScale.SCALE_TO_FIT);
            }

            // The seek bar runs in whole seconds. For example 125000 ms gives 125 s and the text
            // "02:05"; minutes are not capped, so 3725 s shows "62:05".
            int duration = player.getDuration() / 1000;
            mSeekBar.setMax(duration);
            int mm = duration / 60;
            int ss = duration % 60;

            Formatter fmtr = new Formatter();
            fmtr.format("%02d:%02d", mm, ss);
            mDuration.setText(fmtr.toString());
            fmtr.close();

            // A new updater thread starts for each prepared item; startVideo, onCompletion and the
            // exit paths interrupt it.
            updateSeekBar = new Thread(seekBarUpdater, "updateSeekBar");
            updateSeekBar.start();

            player.setOnBufferingUpdateListener(this);
            player.setScreenOnWhilePlaying(true);

            isPlaying = true;

            final ContentItem ci = mContentList.get(mCurrentVideoIndex);

            // Article and live views log with the section and story URL; section views log the
            // screen without them.
            if (isCalledFromArticleView || isLiveTV) {
                WhizGoogleAnalytics.logScreenView(ci.getUri(), mSectionLabel, storyUrl, null);
                WhizGoogleAnalytics.logEvent("Video Interactions", "Article Video Played", ci.getUri(), mSectionLabel, storyUrl, null);
                ComScoreAnalytics.onLogEvent("Video Interactions", "Article Video Played: " + ci.getUri() + "Section Label: " + mSectionLabel);
            } else {
                WhizGoogleAnalytics.logScreenView(ci.getUri(), null, null, null);
                WhizGoogleAnalytics.logEvent("Video Interactions", "Section Video Played", ci.getUri(), mSectionLabel, null, null);
                ComScoreAnalytics.onLogEvent("Video Interactions", "Section Video Played: " + ci.getUri() + " Section Label: " + mSectionLabel);
            }
            ComScoreAnalytics.onMediaStart();
            Parsely.trackPageView(this, ci.getUri());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Video scaling options.
     */
    private enum VideoScale {
        /**
         * SCALE_TO_FIT fills the display height keeping the aspect ratio; NO_SCALE uses the
         * video's own pixel size.
         */
        SCALE_TO_FIT, NO_SCALE;
    }

    private void scaleVideo(VideoScale videoScale) {

        // A null argument toggles the mode, and a value forces it. Fitting sets the height to the
        // display and scales the width, so 1280×720 on a 1080-pixel-high display becomes
        // 1920×1080. A height of 0, as before any item is prepared, throws ArithmeticException,
        // which the catch logs, leaving the layout unchanged. The button icon always shows the
        // mode a tap would switch to.
        ViewGroup.LayoutParams layoutParams = null;

        try {
            layoutParams = mVideoView.getLayoutParams();
            if (videoScale == null) {
                if (mVideoScale == VideoScale.NO_SCALE) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int displayHeight = dm.heightPixels;
                    int newWidth = mVideoWidth * displayHeight / mVideoHeight;
                    layoutParams.height = displayHeight;
                    layoutParams.width = newWidth;
                    mVideoScale = VideoScale.SCALE_TO_FIT;
                    btnScaleVideo.setImageResource(R.drawable.video_resize_noresize);
                } else if (mVideoScale == VideoScale.SCALE_TO_FIT) {
                    layoutParams.height = mVideoHeight;
                    layoutParams.width = mVideoWidth;
                    mVideoScale = VideoScale.NO_SCALE;
                    btnScaleVideo.setImageResource(R.drawable.video_resize_fit);
                }
            } else if (videoScale == VideoScale.SCALE_TO_FIT) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int displayHeight = dm.heightPixels;
                int newWidth = mVideoWidth * displayHeight / mVideoHeight;
                layoutParams.height = displayHeight;
                layoutParams.width = newWidth;
                mVideoScale = VideoScale.SCALE_TO_FIT;
                btnScaleVideo.setImageResource(R.drawable.video_resize_noresize);
            } else if (videoScale == VideoScale.NO_SCALE) {
                layoutParams.height = mVideoHeight;
                layoutParams.width = mVideoWidth;
                mVideoScale = VideoScale.NO_SCALE;
                btnScaleVideo.setImageResource(R.drawable.video_resize_fit);
            }
            mVideoView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * OnErrorListener override, used to trap any errors
     */

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the MediaPlayer does not call
        // onCompletion; the activity stays on the failed item with a toast and does not advance.
        Utils.log("onError(" + what + ", " + extra + ")");
        isPlaying = false;

        try {
            mBusyIcon.setVisibility(View.INVISIBLE);
            String errString = "Error(" + what + ", " + extra + ") " + getString(R.string.errVideoError);
            showToast(errString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * OnBufferingUpdateListener override, controls seek bar's secondary progress.
     */

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        try {
            // Secondary progress is in seconds like the main progress: for a 200000 ms video at 40
            // percent buffered, 200 × 40 / 100 gives 80.
            int whole = mp.getDuration() / 1000;
            int secondaryProgress = (whole * percent) / 100;
            mSeekBar.setSecondaryProgress(secondaryProgress);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * OnSeekBarChangeListener override, controls seeking of video.
     */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both bars share this listener and are told apart by id. User drags on the seek bar
        // convert seconds to milliseconds for seekTo.
        if (seekBar.getId() == mSeekBar.getId()) {
            if (fromUser) {
                mVideoView.seekTo(progress * 1000);
            }
            int maxProgress = seekBar.getMax();
            // The max stays 0 from startVideo until onPrepared sets the duration. This guard keeps
            // the percentage division from running before then.
            if (maxProgress > 0) {
                // Quarter points are found by integer division: with max 200, progress 50 gives
                // 25. Progress 51 also gives 25, so the same quarter can be logged on more than
                // one update.
                int percentProgress = (progress * 100) / maxProgress;
                if (percentProgress == 25 || percentProgress == 50 || percentProgress == 75) {
                    ContentItem item = mContentList.get(mCurrentVideoIndex);
                    String media_type = item.getType();
                    if (!TextUtils.isEmpty(media_type)) {
                        if (media_type.equalsIgnoreCase("video")) {
                            Analytics.logMediaEvent("Video", mSectionLabel, item.getUri(), item.getTitle(), "video", percentProgress + "");
                        } else {
                            Analytics.logMediaEvent("Audio", mSectionLabel, item.getUri(), item.getTitle(), "audio", percentProgress + "");
                        }
                    }
                }
            }
        } else {
            // Any other bar is the volume bar, whose progress is the stream volume index.
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    // Empty because seeking happens in onProgressChanged on each user change.
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // Starts as an unstarted placeholder so interrupt calls before the first onPrepared do
    // nothing.
    private Thread updateSeekBar = new Thread(); // the running updater; onPrepared starts one per item
    private final Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs off the UI thread. The total in seconds is read once at start; while
                // playing, the loop sets the bar, posts the time text to the UI thread and sleeps
                // one second. It ends on interrupt (the sleep throws and the catch ends it), or
                // once the position reaches the total, e.g. 125 for a 125 s video.
                int total = (mVideoView.getDuration()) / 1000;
                int currentPosition = 0;
                while (!Thread.interrupted()) {
                    if (mVideoView.isPlaying()) {
                        currentPosition = (mVideoView.getCurrentPosition()) / 1000;
                        mSeekBar.setProgress(currentPosition);
                        final int mm = currentPosition / 60;
                        final int ss = currentPosition % 60;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Formatter fmtr = new Formatter();
                                fmtr.format("%02d:%02d", mm, ss);
                                mCurrentPosition.setText(fmtr.toString());
                                fmtr.close();
                            }
                        });

                        Thread.sleep(1000);
                    }
                    if (currentPosition >= total) break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Captioned player that reports caption events through a handler.
     */
    private class VideoCCPlayer extends CaptionedPlayer {
        /**
         * Created on the UI thread in setupVideoView, so messages are handled there. Code 0 rolls
         * captions, 1 and 2 only log, 3 shows a toast, and other codes are ignored.
         */
        public final Handler captionHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        rollCaptions();
                        break;
                    }
                    case 1:
                    case 2: {
                        Utils.log("Unable to display captions. Check the captions URL.");
                        break;
                    }
                    case 3: {
                        Toast.makeText(VideoViewer.this, "Captions are currently disabled.", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
        };

        /**
         * Both overloads pass their arguments unchanged to CaptionedPlayer.
         */
        @Override
        public void prepareCaptions(Context context, VideoView vv, CaptionView[] captionViews, String captionsUrl) {
            super.prepareCaptions(context, vv, captionViews, captionsUrl);
        }

        @Override
        public void prepareCaptions(Context context, VideoView vv, CaptionView[] captionViews, String captionsUrl, Handler notificationHanlder) {
            super.prepareCaptions(context, vv, captionViews, captionsUrl, notificationHanlder);
        }
    }

    private MediaInfo buildMediaInfo() {
        MediaInfo mediaInfo = null;
        try {
            ArrayList<MediaTrack> tracks = new ArrayList<>();
            // A text track whose content id is the item's caption; it is attached only for
            // non-live items with a non-empty caption.
            MediaTrack englishSubs = new MediaTrack.Builder(
                    1, MediaTrack.TYPE_TEXT)
                    .setSubtype(2)
                    .setContentId(mContentList.get(mCurrentVideoIndex).getCaption())
                    .build();
            tracks.add(englishSubs);

            // Live items are sent as a live stream with the HLS content type and TV-show metadata
            // holding only the description; no title, images or tracks are added.
            if (isLiveTV) {
                MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
                movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, mContentList.get(mCurrentVideoIndex).getDescription());
                mediaInfo = new MediaInfo.Builder(mContentList.get(mCurrentVideoIndex).getUri())
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("application/x-mpegURL")
                        .setMetadata(movieMetadata)
                        .build();
            } else {
                MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, mContentList.get(mCurrentVideoIndex).getDescription());

                String title=mContentList.get(mCurrentVideoIndex).getTitle();
                // Titles over 40 characters are cut to 39 plus "...", so a 50-character title
                // becomes 42.
                if(!TextUtils.isEmpty(title)&&title.length()>40){
                    title=title.substring(0,39)+"...";
                }
                movieMetadata.putString(MediaMetadata.KEY_TITLE, title);

                // When the item has an icon path, the same URI is added as two metadata images.
                if(!TextUtils.isEmpty(mContentList.get(mCurrentVideoIndex).getIconPath())){
                    movieMetadata.addImage(new WebImage(Uri.parse(mContentList.get(mCurrentVideoIndex).getIconPath())));
                    movieMetadata.addImage(new WebImage(Uri.parse(mContentList.get(mCurrentVideoIndex).getIconPath())));
                }

                if (TextUtils.isEmpty(mContentList.get(mCurrentVideoIndex).getCaption())) {
                    mediaInfo = new MediaInfo.Builder(mContentList.get(mCurrentVideoIndex).getUri())
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .setContentType("video/mp4")
                            .setMetadata(movieMetadata)
                            .build();
                } else {
                    mediaInfo = new MediaInfo.Builder(mContentList.get(mCurrentVideoIndex).getUri())
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .setContentType("video/mp4")
                            .setMetadata(movieMetadata)
                            .setMediaTracks(tracks)
                            .build();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when building throws; loadRemoteMedia passes the result to the receiver without
        // checking.
        return mediaInfo;
    }

}
