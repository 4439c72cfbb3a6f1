/*
 * Runs a breaking-news alert bar as a single shared instance. getInstance builds it once, as a
 * static or scrolling variant chosen by a boolean resource, but only when a breaking-news URL is
 * configured, and gives it a TimerTask that calls updateNews. updateNews fetches the section on a
 * background thread, compares asset ids with the last list, then on the UI thread either reports
 * GONE to the visibility listener or calls show and startAlertBar. The static variant renders the
 * first headline and the scrolling variant renders every title and scrolls them on a timer. Click
 * handlers read the list through the static instance and hand it, with the static section, to
 * StoryView.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class BreakingNewsAlertBar extends BaseAlertBar
{
    // This holds the last retrieved breaking news content.
    protected Vector<ContentTable.ContentItem> mContentList = null;
    /**
     * This is the single instance. destroy sets it back to null, and the updater task checks for
     * null before using it.
     */
    private static BreakingNewsAlertBar newsAlertBar = null;
    protected static SectionHandler.NewsSection bnSection = null;

    public static SectionHandler.NewsSection getSection()
    {
        return bnSection;
    }

    private BreakingNewsAlertBar(Activity parentActivity, int alertBarResId)
    {
        super(parentActivity, alertBarResId);
    }

    /**
     * Returns null when no breaking-news URL is configured. Once an instance exists, later calls
     * return it and ignore their arguments. If building throws, whatever the field holds at that
     * moment is returned.
     */
    public static BreakingNewsAlertBar getInstance(Activity parentActivity, int alertBarResId)
    {
        try
        {
            if (newsAlertBar == null)
            {
                // This local shadows the static field, which is only assigned once the bar itself
                // has been created.
                SectionHandler.NewsSection bnSection = getBreakingNewsSection(parentActivity);

                if (bnSection != null)
                {
                    if (parentActivity.getResources().getBoolean(R.bool.useScrollingTicker))
                    {
                        newsAlertBar = new ScrollingAlertBar(parentActivity, alertBarResId);
                    }
                    else
                    {
                        newsAlertBar = new StaticAlertBar(parentActivity, alertBarResId);
                    }

                    BreakingNewsAlertBar.bnSection = bnSection;

                    // The task reaches the bar through the static field, so after destroy it does
                    // nothing instead of updating a discarded bar.
                    TimerTask updaterTask = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            if (newsAlertBar != null)
                            {
                                newsAlertBar.updateNews();
                            }
                        }
                    };

                    newsAlertBar.setUpdaterTask(updaterTask);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return newsAlertBar;
    }

    /**
     * Returns null for an empty URL. The DFP ad codes are copied into the section only when DFP
     * ads are enabled, and stay unset otherwise.
     */
    private static SectionHandler.NewsSection getBreakingNewsSection(Context context)
    {
        SectionHandler.NewsSection section = null;
        ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
        String breakingNewsUrl = appPrefs.getBreakingNewsUrl();
        Log.w("", "Breaking News URL: " + breakingNewsUrl);

        if (!TextUtils.isEmpty(breakingNewsUrl))
        {
            section = new SectionHandler.NewsSection();
            section.mSectionId = SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID;
            section.mUrl = breakingNewsUrl;
            section.mProductCode = appPrefs.getBreakingNewsProductCode();

            if (appPrefs.useDfpAds())
            {
                section.mDfpBannerAd = appPrefs.getDfpBannerAd();
                section.mDfpFullPageAdPortrait = appPrefs.getDfpFullPageAdPortrait();
                section.mDfpFullPageAdLandscape = appPrefs.getDfpFullPageAdLandscape();
            }

            section.mSectionType = SectionHandler.SectionType.BREAKING_NEWS;
            section.mLabel = "Breaking News";
        }

        return section;
    }

    /**
     * The check is skipped while a fetch is running. After a successful show it is also throttled
     * to once per 120 s unless the user closed the bar. For example, with lastUpdatedTimestamp
     * 1,000,000 ms, a call at 1,100,000 returns early (1,120,000 > 1,100,000) and a call at
     * 1,130,000 fetches. A timestamp of 0 always fetches.
     */
    private void updateNews()
    {
        if (isUpdating)
        {
            return;
        }

        if (lastUpdatedTimestamp > 0)
        {
            if (!isClosedByUser)
            {
                long now = new Date().getTime();

                if ((lastUpdatedTimestamp + 120 * 1000) > now)
                {
                    return;
                }
            }
        }

        Log.w("", "Checking breaking news...");

        new Thread()
        {
            @Override
            public void run()
            {
                // The flag is cleared in the finally block, so a failed fetch or an early return
                // does not block later checks.
                isUpdating = true;

                try
                {
                    final Activity parentActivity = getParent();
                    Vector<ContentTable.ContentItem> contentList = NetworkHelper.getSectionContents(parentActivity, bnSection, false);

                    // A changed list always replaces the old one. An unchanged list replaces it
                    // only while the bar is hidden and not closed by the user. Otherwise the
                    // thread ends without touching the UI.
                    if (isStoryListChanged(contentList))
                    {
                        mContentList = contentList;
                    }
                    else
                    {
                        if (isVisible || isClosedByUser)
                        {
                            return;
                        }

                        mContentList = contentList;
                    }

                    parentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // An empty or missing list only notifies the listener. The
                                // timestamp is left alone, so the next updateNews call is not
                                // throttled.
                                if ((mContentList == null) || (mContentList.size() <= 0))
                                {
                                    if (onVisibilityChangedListener != null)
                                    {
                                        onVisibilityChangedListener.onVisibilityChanged(newsAlertBar, View.GONE);
                                    }
                                }
                                else
                                {
                                    show();
                                    startAlertBar();
                                    // The timestamp is set only after a successful show, and it
                                    // drives the 120 s throttle above.
                                    BreakingNewsAlertBar.super.lastUpdatedTimestamp = new Date().getTime();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    isUpdating = false;
                }
            }
        }.start();
    }

    /**
     * Returns true when the new list is null or empty, when there is no previous list, or when any
     * new asset id is missing from the old list. Removing items does not count: old {A,B,C}
     * against new {A,B} gives false, while new {A,D} gives true on reaching D.
     */
    private boolean isStoryListChanged(Vector<ContentTable.ContentItem> contentList)
    {
        boolean isChanged = true;

        if ((contentList != null) && (contentList.size() != 0))
        {
            if (mContentList != null)
            {
                for (int i = 0; i < contentList.size(); i++)
                {
                    boolean matchFound = false;
                    String newAssetId = contentList.get(i).getAssetId();

                    for (int j = 0; j < mContentList.size(); j++)
                    {
                        String oldAssetId = mContentList.get(j).getAssetId();

                        if (newAssetId.equals(oldAssetId))
                        {
                            matchFound = true;
                            break;
                        }
                    }

                    if (!matchFound)
                    {
                        isChanged = true;
                        break;
                    }
                    else
                    {
                        isChanged = false;
                    }
                }
            }
        }

        return isChanged;
    }

    public Vector<ContentTable.ContentItem> getNewsList()
    {
        return mContentList;
    }

    /**
     * Only the static reference is cleared, so the next getInstance builds a fresh bar and the
     * pending updater task becomes a no-op.
     */
    @Override
    public void destroy()
    {
        newsAlertBar = null;
    }

    /**
     * Shows just the newest item, behind a red marker, as a single tappable headline.
     */
    public static final class StaticAlertBar extends BreakingNewsAlertBar
    {
        private StaticAlertBar(Activity parentActivity, int alertBarResId)
        {
            super(parentActivity, alertBarResId);
        }

        @Override
        public void show()
        {
            super.show();
            addNewsItemsToAlertBar();
        }

        private void addNewsItemsToAlertBar()
        {
            LinearLayout alertBarLayout = (LinearLayout) parent.findViewById(R.id.newsTickerLayout);
            // The layout is emptied first so that repeated shows replace the headline instead of
            // adding to it.
            alertBarLayout.removeAllViews();

            View redBox = new View(parent);
            int width = (int) parent.getResources().getDimension(R.dimen.alertBarLeftMargin);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
            // Param: left, top, right, bottom.
            lp.setMargins(0, 0, 10, 0);
            redBox.setLayoutParams(lp);
            redBox.setBackgroundColor(Color.RED);
            alertBarLayout.addView(redBox);
            // The list is read through the static instance rather than this object.
            Vector<ContentTable.ContentItem> contentList = BreakingNewsAlertBar.newsAlertBar.mContentList;

            if ((contentList != null) && (contentList.size() > 0))
            {
                View v = View.inflate(parent, R.layout.news_ticker_item, null);
                Button bnButton = (Button) v.findViewById(R.id.newsTitle);
                String strTitle = Utils.stripHTMLTags(contentList.get(0).getTitle());
                // This literal is kept if the string resource cannot be read.
                String breaking_news_text = "BREAKING NEWS";
                try
                {
                    breaking_news_text = MFApp.getMFAppContext().getResources().getString(R.string.breaking_news);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                Spannable wordtoSpan = new SpannableString( " " + breaking_news_text + "   " + strTitle);
                // The span covers the leading space plus the label. For "BREAKING NEWS" (13
                // characters) it spans 0 to 14, so the three spaces and the title stay uncoloured.
                wordtoSpan.setSpan(new BackgroundColorSpan(Color.RED), 0, breaking_news_text.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bnButton.setText(wordtoSpan);
                bnButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        StoryView.setContentList(BreakingNewsAlertBar.newsAlertBar.mContentList);
                        StoryView.setSection(bnSection);
                        Intent intent = new Intent(parent, StoryView.class);
                        // Position 0 is used because only the first item of the list is shown.
                        intent.putExtra("ContentIdPosition", 0);
                        parent.startActivity(intent);
                        parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
                    }
                });

                alertBarLayout.addView(v);
            }
        }
    }

    /**
     * Lists every title in one row and scrolls it one pixel per timer tick, starting again from
     * the left after reaching the end.
     */
    public static final class ScrollingAlertBar extends BreakingNewsAlertBar
    {
        private HorizontalScrollView horizontalScrollview;
        /**
         * The horizontal overflow of the row, computed after layout. moveScrollView wraps back to
         * 0 on reaching it.
         */
        private int scrollMax;
        private TimerTask scrollerSchedule;
        private Button clickedButton = null;
        /**
         * A null value means scrolling is not running. startAlertBar relies on this so that it
         * never creates a second timer.
         */
        private Timer scrollTimer = null;

        private ScrollingAlertBar(Activity parentActivity, int alertBarResId)
        {
            super(parentActivity, alertBarResId);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void show()
        {
            super.show();
            horizontalScrollview = (HorizontalScrollView) parent.findViewById(R.id.horiztonal_scrollview_id);
            horizontalScrollview.setHorizontalScrollBarEnabled(false);
            // Drags are consumed so the user cannot move the ticker by hand, while taps still
            // reach the title buttons.
            horizontalScrollview.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return ((event.getAction() == MotionEvent.ACTION_MOVE));
                }
            });
            final LinearLayout horizontalOuterLayout = (LinearLayout) parent.findViewById(R.id.horiztonal_outer_layout_id);
            addNewsItemsToAlertBar(horizontalOuterLayout);
            ViewTreeObserver vto = horizontalOuterLayout.getViewTreeObserver();

            // The widths are known only after layout, so scrollMax is computed in a one-time
            // listener that removes itself on its first call. Jelly Bean and later use
            // removeOnGlobalLayoutListener; older versions use the deprecated method, which is why
            // show suppresses deprecation warnings.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        horizontalOuterLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        horizontalOuterLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // For example, a 1500 px row in a 1080 px view gives 420. A row narrower than
                    // the view gives a negative value, and the position then resets to 0 on every
                    // tick.
                    scrollMax = horizontalOuterLayout.getMeasuredWidth() - horizontalScrollview.getWidth();
                    startAlertBar();
                }
            });
        }

        /**
         * This is reached both from updateNews and from the layout listener after show. The
         * scrollTimer null check makes the second call a no-op, so only one scroll timer runs
         * while the bar is visible.
         */
        @Override
        public void startAlertBar()
        {
            super.startAlertBar();

            if (isVisible)
            {
                if (scrollTimer == null)
                {
                    scrollTimer = new Timer();
                    final Runnable Timer_Tick = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //This method runs in the same thread as the UI.
                            moveScrollView();
                        }
                    };

                    if (scrollerSchedule != null)
                    {
                        scrollerSchedule.cancel();
                        scrollerSchedule = null;
                    }

                    // The task runs on the Timer's own thread and posts each tick to the UI
                    // thread, because scrolling a view must happen there.
                    scrollerSchedule = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            parent.runOnUiThread(Timer_Tick);
                        }
                    };

                    // Scrolling starts after 1 s and then ticks every 20 ms, about 50 px per
                    // second at 1 px per tick.
                    int _mTimeDelayMilliSecond = 1000;
                    int _mTimePeriodMilliSecond = 20;
                    scrollTimer.schedule(scrollerSchedule, _mTimeDelayMilliSecond, _mTimePeriodMilliSecond);
                }
            }
        }

        private void moveScrollView()
        {
            int scrollPos = horizontalScrollview.getScrollX() + 1;

            // With scrollMax 420, position 419 steps to 420, which meets the limit and wraps to 0.
            if (scrollPos >= scrollMax)
            {
                scrollPos = 0;
            }

            horizontalScrollview.scrollTo(scrollPos , 0);
        }

        private void addNewsItemsToAlertBar(LinearLayout horizontalOuterLayout)
        {
            horizontalOuterLayout.removeAllViews();
            Vector<ContentTable.ContentItem> contentList = BreakingNewsAlertBar.newsAlertBar.mContentList;

            for (int i = 0; i < contentList.size(); i++)
            {
                View v = View.inflate(parent, R.layout.news_ticker_item, null);
                Button bnButton = (Button) v.findViewById(R.id.newsTitle);
                String strTitle = Utils.stripHTMLTags(contentList.get(i).getTitle()) + "    ";
                bnButton.setText(strTitle);
                // The tag stores the item index so that the click handler can open StoryView at
                // that story.
                bnButton.setTag(i);
                bnButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        clickedButton = (Button) v;
                        clickedButton.setSelected(true);
                        StoryView.setContentList(BreakingNewsAlertBar.newsAlertBar.mContentList);
                        StoryView.setSection(bnSection);
                        int storyPosition = (Integer) clickedButton.getTag();
                        Intent intent = new Intent(ScrollingAlertBar.this.parent, StoryView.class);
                        intent.putExtra("ContentIdPosition", storyPosition);
                        ScrollingAlertBar.this.parent.startActivity(intent);
                        ScrollingAlertBar.this.parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
                    }
                });

                horizontalOuterLayout.addView(v);
            }
        }

        private void clearTimers(Timer timer)
        {
            if (timer != null)
            {
                timer.cancel();
            }
        }

        private void clearTimerTaks(TimerTask timerTask)
        {
            if (timerTask != null)
            {
                timerTask.cancel();
            }
        }

        /**
         * The task and timer are cancelled and set to null so the next startAlertBar builds a new
         * Timer. A cancelled java.util.Timer cannot be scheduled again.
         */
        @Override
        public void stopAlertBar()
        {
            super.stopAlertBar();

            try
            {
                clearTimerTaks(scrollerSchedule);
                clearTimers(scrollTimer);
                scrollerSchedule = null;
                scrollTimer = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
