/*
 * Holds the two bars in static fields shared across activities, so the section front drives them
 * through static calls that follow its own lifecycle. createAlerBars binds the bars to that
 * activity's layout ids. The other calls start, stop, re-show, close or drop both bars, skipping a
 * null one. Each bar reports visibility changes through the shared visibilityListener, which
 * records them on the bar and applies them to the layout view in the bar's parent. The live-TV bar
 * fetches its feed on its updater thread and applies the result on the UI thread.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.calvabex.activity.VideoViewer;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.util.TimerTask;

/**
 * The section front's alert bars: breaking news (BreakingNewsAlertBar) and live TV (the config's
 * live_video_url feed). Each is made only when its feed is configured.
 */
public class AlertBar
{
    private static BreakingNewsAlertBar breakingNewsBar = null;
    private static LiveTVAlertBar liveTVBar = null;

    // Shows or hides a bar's layout as the bar asks.
    private static final BaseAlertBar.OnVisibilityChangedListener visibilityListener = new BaseAlertBar.OnVisibilityChangedListener()
    {
        @Override
        public void onVisibilityChanged(BaseAlertBar alertBar, int visibility)
        {
            // The flag is kept on the bar so updateUI can reapply the same state to new views.
            alertBar.isVisible = (visibility == View.VISIBLE);
            View layout = alertBar.parent.findViewById(alertBar.alertBarResId);
            // When the current content view has no such id, only the flag changes.
            if (layout != null)
            {
                layout.setVisibility(visibility);
            }
        }
    };

    public static void createAlerBars(Activity activity, int breakingNewsLayoutId, int liveTVLayoutId)
    {
        // Bars made for an earlier instance of the front are dropped, so they show on this one.
        if ((breakingNewsBar != null && breakingNewsBar.parent != activity) || (liveTVBar != null && liveTVBar.parent != activity))
        {
            destroy();
        }
        // A null result gets no listener, and bars() then yields null for it.
        breakingNewsBar = BreakingNewsAlertBar.getInstance(activity, breakingNewsLayoutId);
        if (breakingNewsBar != null)
        {
            breakingNewsBar.onVisibilityChangedListener = visibilityListener;
        }
        // Unlike the breaking-news bar, an existing live-TV bar is kept, so repeated calls for the
        // same activity do not make another one. A live_video_url set later takes effect only on a
        // call made while no live-TV bar exists.
        if (liveTVBar == null && !TextUtils.isEmpty(new ConfigPrefs.AppPrefs(activity).getLiveVideoUrl()))
        {
            liveTVBar = new LiveTVAlertBar(activity, liveTVLayoutId);
            liveTVBar.onVisibilityChangedListener = visibilityListener;
        }
    }

    private static BaseAlertBar[] bars()
    {
        // Entries may be null; every loop below skips them.
        return new BaseAlertBar[] { breakingNewsBar, liveTVBar };
    }

    /** Starts (or resumes) fetching for the bars. */
    public static void update()
    {
        for (BaseAlertBar bar : bars())
        {
            if (bar != null)
            {
                bar.startAlertBar();
            }
        }
    }

    /** Rebinds the bars to the views of a re-set content view. */
    public static void updateUI()
    {
        for (BaseAlertBar bar : bars())
        {
            if (bar != null)
            {
                if (bar.isVisible)
                {
                    // For the live-TV bar, show() re-inflates its item into the new layout. A
                    // hidden bar is notified GONE again so that the new layout view is hidden too.
                    bar.show();
                }
                else
                {
                    bar.notifyVisibility(View.GONE);
                }
            }
        }
    }

    public static void pause()
    {
        for (BaseAlertBar bar : bars())
        {
            if (bar != null)
            {
                bar.stopAlertBar();
            }
        }
    }

    /** The user closed the bars; each comes back with new content. */
    public static void close()
    {
        for (BaseAlertBar bar : bars())
        {
            if (bar != null)
            {
                bar.close();
            }
        }
    }

    public static void destroy()
    {
        for (BaseAlertBar bar : bars())
        {
            if (bar != null)
            {
                bar.stopAlertBar();
                bar.destroy();
            }
        }
        // With both fields null, the next createAlerBars builds fresh bars for its activity.
        breakingNewsBar = null;
        liveTVBar = null;
    }

    /**
     * Shows the title of the live stream; a tap plays it in VideoViewer.
     */
    private static final class LiveTVAlertBar extends BaseAlertBar
    {
        /**
         * The stream last fetched; null before the first fetch and after a fetch that finds none.
         */
        private ContentTable.ContentItem liveStream = null;

        private LiveTVAlertBar(Activity parentActivity, int alertBarResId)
        {
            super(parentActivity, alertBarResId);
            // The task runs on the Timer's thread, once at start and then every period, for as
            // long as the bar is started.
            setUpdaterTask(new TimerTask()
            {
                @Override
                public void run()
                {
                    updateFeed();
                }
            });
        }

        /**
         * Runs on the updater's thread. A bar the user closed comes back only for a new stream.
         */
        private void updateFeed()
        {
            // The fetch runs here, off the UI thread; liveStream is read and written only inside
            // the posted Runnable.
            final ContentTable.ContentItem stream = NetworkHelper.getLiveTVFeed(parent);
            parent.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Example: a bar the user closed while stream A played stays closed when the
                    // next fetch returns A again. A fetch returning B counts as new, and show()
                    // clears isClosedByUser. After a fetch finds no stream, liveStream becomes
                    // null, so any later stream counts as new.
                    boolean isNewStream = (liveStream == null || stream == null || !TextUtils.equals(stream.getUri(), liveStream.getUri()));
                    liveStream = stream;
                    if (stream == null)
                    {
                        notifyVisibility(View.GONE);
                    }
                    else if (!isClosedByUser || isNewStream)
                    {
                        show();
                    }
                }
            });
        }

        @Override
        public void show()
        {
            super.show();
            ViewGroup layout = (ViewGroup) parent.findViewById(alertBarResId);
            // Clearing first keeps one item in the bar, since show runs on every fetch and again
            // from updateUI.
            layout.removeAllViews();
            View v = View.inflate(parent, R.layout.news_ticker_item, null);
            Button title = (Button) v.findViewById(R.id.newsTitle);
            title.setText(Utils.stripHTMLTags(liveStream.getTitle()));
            title.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    playLiveStream();
                }
            });
            layout.addView(v);
        }

        private void playLiveStream()
        {
            // A paid stream needs a subscription, as any paid item does.
            if (Subscription.getStatus(parent, liveStream) != Subscription.Status.SL_SUBSCRIBED)
            {
                Toast.makeText(parent, R.string.locked_content_msg, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(parent, VideoViewer.class);
            // Marks the stream as live for VideoViewer; the other extras carry its title, URL,
            // media type and share URL.
            intent.putExtra("isLiveVideo", true);
            intent.putExtra("video_title", liveStream.getTitle());
            intent.putExtra("video_url", liveStream.getUri());
            intent.putExtra("media_type", "video");
            intent.putExtra("share_url", liveStream.getShareUrl());
            parent.startActivity(intent);
        }
    }
}
