package com.calvabex.alertbar;

import android.app.Activity;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A bar in the parent activity's layout (alertBarResId) that refreshes itself with an updater
 * task while started. Its visibility is applied by the OnVisibilityChangedListener (AlertBar).
 */
public abstract class BaseAlertBar
{
    public interface OnVisibilityChangedListener
    {
        void onVisibilityChanged(BaseAlertBar alertBar, int visibility);
    }

    // The updater runs at once on start, then at this period.
    private static final long UPDATE_PERIOD = 60 * 1000;

    protected Activity parent;
    protected int alertBarResId;
    protected boolean isUpdating = false;
    protected boolean isVisible = false;
    protected boolean isClosedByUser = false;
    protected long lastUpdatedTimestamp = 0;
    protected OnVisibilityChangedListener onVisibilityChangedListener = null;
    private TimerTask updaterTask = null;
    private Timer updaterTimer = null;

    protected BaseAlertBar(Activity parentActivity, int alertBarResId)
    {
        this.parent = parentActivity;
        this.alertBarResId = alertBarResId;
    }

    public Activity getParent()
    {
        return parent;
    }

    public void setUpdaterTask(TimerTask task)
    {
        updaterTask = task;
    }

    public void show()
    {
        isVisible = true;
        isClosedByUser = false;
        notifyVisibility(View.VISIBLE);
    }

    public void close()
    {
        isVisible = false;
        isClosedByUser = true;
        notifyVisibility(View.GONE);
    }

    protected void notifyVisibility(int visibility)
    {
        if (onVisibilityChangedListener != null)
        {
            onVisibilityChangedListener.onVisibilityChanged(this, visibility);
        }
    }

    /**
     * Starts the updater, unless it is running. A cancelled Timer cannot be reused, so each start
     * makes a new one that runs the updater task.
     */
    public void startAlertBar()
    {
        if (updaterTimer == null && updaterTask != null)
        {
            updaterTimer = new Timer(true);
            updaterTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    updaterTask.run();
                }
            }, 0, UPDATE_PERIOD);
        }
    }

    public void stopAlertBar()
    {
        if (updaterTimer != null)
        {
            updaterTimer.cancel();
            updaterTimer = null;
        }
    }

    public void destroy()
    {
        stopAlertBar();
    }
}
