/*
 * Shows a swipeable pager of media items taken from the static mediaList, or, when the opening
 * item is video or audio, starts VideoViewer straight away and closes itself. onCreate reads the
 * story URL, title, section and starting index from the intent, so setMediaList must be called
 * before the activity is launched. The number of pages comes from
 * MediaPhotos.imageWorkerUrlsAdapter, while captions and types are read from mediaList at the same
 * position. Every page selection runs updatePhotoText, which refreshes the play button, index
 * text, caption and title and logs analytics. Touches go to one GestureDetector whose single tap
 * shows or hides the header and footer together.
 */
package com.calvabex.activity;

import android.content.Intent;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.imagepager.MediaPhotos;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

public class MediaViewer extends MFFragmentActivity implements GestureDetector.OnGestureListener, View.OnClickListener, ViewPager.OnPageChangeListener
{
    /**
     * Fed from two places: the pager's touch listener and the activity's own onTouchEvent.
     */
    public GestureDetector mGestureScanner;
    private ImageView mPlayButton = null;
    private ImageView mHasMorePhotos = null;
    private ImageView mHasVideo = null;
    private TextView mImageDesc = null;
    private TextView mImageIndex = null;
    private View footerLayout = null;
    private View mHeader = null;

    private ViewPager			mPager;
    private ImagePagerAdapter	mAdapter;
    private PhotosWorker mImageWorker;

    private String storyUrl;
    private String storyTitle;

    private SectionHandler.NewsSection mSection;
    /**
     * Static, so it is shared by every instance and outlives any single activity; its positions
     * must line up with the pager's pages.
     */
    private static Vector<MediaViewer.Media> mediaList = null;

    public static void setMediaList(Vector<Media> vector)
    {
        mediaList = vector;
    }

    public static Vector<Media> getMediaList()
    {
        return mediaList;
    }

    /**
     * Plain record; any type other than "video" or "audio" (compared ignoring case) is treated as
     * a photo.
     */
    public static class Media
    {
        public String url;
        public String thumbnail;
        public String share_url;
        public String type;
        public String caption;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The extra keys differ in case ("StoryUrl" and "storyTitle") and must match exactly what
        // the launching code puts.
        storyUrl = getIntent().getStringExtra("StoryUrl");
        storyTitle = getIntent().getStringExtra("storyTitle");
        storyTitle = Utils.stripHTMLTags(storyTitle);

        // The section supplies the label and preroll ad URL passed to VideoViewer, the analytics
        // label, and the input for the full-page ad check.
        mSection = (SectionHandler.NewsSection) getIntent().getSerializableExtra("section");
        int mediaIndex = getIntent().getIntExtra("mediaIndex", 0);

        // When the player was started, the activity finishes without ever inflating its layout, so
        // leaving the player returns to the caller rather than to an empty viewer.
        if(!launchPlayerIfSingleMedia(mediaIndex)) {
            setPortraitOnlyOnPhone();
            setContentView(R.layout.media_viewer);
            setupUI();
            setupPhotoViewer(mediaIndex);
        } else {
            finish();
        }
    }

    /**
     * Returns true only when the list is non-empty and the item at mediaIndex is video or audio;
     * for example, with [photo, video], index 1 launches the player and index 0 returns false.
     * mediaIndex must lie inside the list, or get throws.
     */
    private boolean launchPlayerIfSingleMedia(int mediaIndex)
    {
        /**
         *  if user is viewing single video or audio then directly
         *  launch VideoViewer
         */
        if(mediaList != null && mediaList.size() > 0 ) {
            MediaViewer.Media m = mediaList.get(mediaIndex);
            if (m.type.equalsIgnoreCase("video") || m.type.equalsIgnoreCase("audio")) {
                Intent videoIntent = new Intent(MediaViewer.this, VideoViewer.class);
                videoIntent.putExtra("FromMediaViewer",true);
                videoIntent.putExtra("section_label", mSection.mLabel);
                videoIntent.putExtra("story_url", storyUrl);

                // An empty or null caption falls back to the story title, and the chosen text is
                // stripped of HTML tags.
                String title = m.caption;
                if(TextUtils.isEmpty(title)) {
                    title = storyTitle;
                }
                videoIntent.putExtra("video_title", Utils.stripHTMLTags(title));
                videoIntent.putExtra("video_url", m.url);
                videoIntent.putExtra("share_url", m.share_url);
                videoIntent.putExtra("video_icon", m.thumbnail);
                videoIntent.putExtra("preroll_ad_url", mSection.mPrerollAdUrl);
                videoIntent.putExtra("media_type", m.type);
                startActivity(videoIntent);
                return true;
            }
        }
        return false;
    }

    private void setupUI()
    {
        mHeader = findViewById(R.id.header);
        mImageDesc = (TextView) findViewById(R.id.imageDesc);
        mImageIndex = (TextView) findViewById(R.id.imageIndex);
        mPlayButton = (ImageView) findViewById(R.id.play);
        mHasMorePhotos = (ImageView) findViewById(R.id.photos);
        mHasVideo = (ImageView) findViewById(R.id.video);
        footerLayout = findViewById(R.id.footer);

        // Only the play button is registered with this listener here.
        mPlayButton.setOnClickListener(this);
    }

    private void setupPhotoViewer(int mediaIndex) {
        // Rebuilt on each setup; each viewer has its own, which its pages feed.
        mGestureScanner = new GestureDetector(this.getApplicationContext(), this);
        // Lets a long caption scroll inside its fixed-size text view.
        mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
        setPhotoPager(mediaIndex);
    }

    private void setPhotoPager(int mediaIndex) {
        try {
            mImageWorker = new PhotosWorker(this);
            mImageWorker.setAdapter(MediaPhotos.imageWorkerUrlsAdapter);
            // Page count comes from the worker's adapter, not from mediaList.size();
            // updatePhotoText indexes mediaList by pager position, so both sizes must agree.
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
            mPager = (ViewPager) findViewById(R.id.imagepager);
            // Every listener callback returns false, so the detector normally reports the event as
            // unhandled and the pager still receives it for swiping.
            mPager.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mGestureScanner.onTouchEvent(event);
                }
            });
            mPager.setAdapter(mAdapter);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
            mPager.setOnPageChangeListener(this);
            // Called explicitly because setCurrentItem fires onPageSelected only when the item
            // changes; with mediaIndex 0 the pager is already on 0 and no callback would come.
            updatePhotoText();
            mPager.setCurrentItem(mediaIndex);
        }
        catch (Exception e)
        {
            // Any failure here is only printed, leaving the viewer with whatever was set up before
            // it.
            e.printStackTrace();
        }
    }

    public PhotosWorker getImageWorker() {
        return mImageWorker;
    }

    /**
     * The state adapter keeps only pages near the current one and destroys the rest as the user
     * swipes.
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
            // Each page fragment is created from its position alone.
            return PhotoDetailFragment.newInstance(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PhotoDetailFragment fragment = (PhotoDetailFragment) object;
            // Cancels the page's pending work before the fragment is destroyed, so a page that has
            // been swiped away stops loading.
            fragment.cancelWork();
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Runs at setup and after each page selection; every view update reads the item at the pager's
     * current position.
     */
    public void updatePhotoText()
    {
        try {
            // Checked on every page change; whether an ad actually appears is decided inside
            // AdUtils.
            AdUtils.showFullPageAdIfRequired(this, mSection);
            String type = mediaList.get(mPager.getCurrentItem()).type;
            if(type.equalsIgnoreCase("video") ||  type.equalsIgnoreCase("audio") ) {
                mPlayButton.setVisibility(View.VISIBLE);
            } else {
                mPlayButton.setVisibility(View.INVISIBLE);
            }

            // With a single item there is nothing to count, so the index is hidden and the caption
            // is pinned to the bottom of its parent.
            if(mediaList.size() == 1) {
                mImageIndex.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lParams = (android.widget.RelativeLayout.LayoutParams)
                        mImageDesc.getLayoutParams();
                lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mHasMorePhotos.setVisibility(View.GONE);
            } else {
                mHasMorePhotos.setVisibility(View.VISIBLE);
                // Position is zero-based, so the third of five pages shows "3 of 5".
                mImageIndex.setText((mPager.getCurrentItem()+1)+" of "+mediaList.size());
            }

            // The video indicator shows if any item in the whole list is video or audio; i stops
            // short of the size only when a match breaks the loop, so i equal to the size means
            // none was found.
            int i=0;
            for(; i<mediaList.size(); i++) {
                MediaViewer.Media m = mediaList.get(i);
                if(m.type.equalsIgnoreCase("video") || m.type.equalsIgnoreCase("audio")) {
                    mHasVideo.setVisibility(View.VISIBLE);
                    break;
                }
            }
            if(i==mediaList.size()) {
                mHasVideo.setVisibility(View.INVISIBLE);
            }

            String imgDesc = mediaList.get(mPager.getCurrentItem()).caption;

            if(imgDesc != null) {
                imgDesc = imgDesc.trim();
            }

            mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());

            if (TextUtils.isEmpty(imgDesc))
            {
                mImageDesc.setVisibility(View.GONE);
                // The divider follows the index visibility, so it disappears when both caption and
                // index are hidden.
                findViewById(R.id.line1).setVisibility(mImageIndex.getVisibility());
            }
            else
            {
                mImageDesc.setText(Utils.stripHTMLTags(imgDesc));
                mImageDesc.setVisibility(View.VISIBLE);
            }

            // Set only when a title exists; otherwise the layout's existing text stays.
            if(!TextUtils.isEmpty(storyTitle)) {
                TextView txtStoryTitle = (TextView) findViewById(android.R.id.title);
                txtStoryTitle.setText(storyTitle);
            }

            String imageUrl = mediaList.get(mPager.getCurrentItem()).url;
            String imageTitle = mediaList.get(mPager.getCurrentItem()).caption;
            // Logged as a photo view on every update, including the initial call from setup.
            Analytics.logMediaEvent("Multimedia_Photo", mSection.mLabel, imageUrl, imageTitle, "Photo", "View");
            Utils.log("Multimedia_Photo: " + imageUrl);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the player for the item on the current page; the play button is visible only for
     * video or audio items.
     */
    private void playVideo() {
        try
        {
            Intent videoIntent = new Intent(MediaViewer.this, VideoViewer.class);
            videoIntent.putExtra("FromMediaViewer",true);
            videoIntent.putExtra("section_label", mSection.mLabel);
            videoIntent.putExtra("story_url", storyUrl);

            // if caption is null then replace it by story headline
            String title = mediaList.get(mPager.getCurrentItem()).caption;
            if(TextUtils.isEmpty(title)) {
                title = storyTitle;
            }
            videoIntent.putExtra("video_title", title);
            videoIntent.putExtra("video_url",  mediaList.get(mPager.getCurrentItem()).url);
            videoIntent.putExtra("share_url",  mediaList.get(mPager.getCurrentItem()).share_url);
            videoIntent.putExtra("video_icon", mediaList.get(mPager.getCurrentItem()).thumbnail);
            videoIntent.putExtra("preroll_ad_url", mSection.mPrerollAdUrl);
            videoIntent.putExtra("media_type", mediaList.get(mPager.getCurrentItem()).type);
            startActivity(videoIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Applies the slide-out transition after the default back handling.
        overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
    }

    @Override
    public void onPageSelected(int arg0)
    {
        // The only page callback used; scrolling progress and state are ignored.
        updatePhotoText();
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {
    }

    private void toggleFullScreen() {

        // The header's current state decides both bars, so the footer is always set to the same
        // value even if the two ever differed.
        int newVisibility = mHeader.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;


        Animation headerAnim = null;
        Animation footerAnim = null;
        if(newVisibility == View.VISIBLE) {
            headerAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            footerAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
        } else {
            headerAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            footerAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_hide);
        }
        // Animations start before the visibility change so the parent can still draw the hide
        // animation after the view becomes GONE.
        mHeader.startAnimation(headerAnim);
        mHeader.setVisibility(newVisibility);

        footerLayout.startAnimation(footerAnim);
        footerLayout.setVisibility(newVisibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        // Touches that reach the activity outside the pager also go through the same detector.
        return mGestureScanner.onTouchEvent(me);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // Returns false so the tap is not marked as consumed.
        toggleFullScreen();
        return false;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Tapping the title closes the viewer just like the back control.
        if (id == R.id.back || id == android.R.id.title)
        {
            finish();
            overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
        }
        else if (id == R.id.prev)
        {
            // Stops at the first page instead of moving to a negative position.
            if((mPager.getCurrentItem()) > 0)
                mPager.setCurrentItem(mPager.getCurrentItem()-1);
        }
        else if (id == R.id.next)
        {
            if((mPager.getCurrentItem()) < mediaList.size())
                mPager.setCurrentItem(mPager.getCurrentItem()+1);
        }
        else if (id == R.id.play)
        {
            // The play button is the only view this activity registers for clicks.
            playVideo();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each switch into landscape flips the bars from whatever state they are in; returning to
        // portrait does not flip them back, so bars hidden by rotation stay hidden.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullScreen();
        }
        super.onConfigurationChanged(newConfig);
    }
}
