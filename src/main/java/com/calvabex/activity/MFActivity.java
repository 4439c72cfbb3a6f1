/*
 * Serves as the base AppCompat activity, with MFFragmentActivity as its FragmentActivity
 * counterpart. It logs each lifecycle step, hides the title bar and goes full screen on Kindle
 * Fire, and reports page views and session tracking to analytics. Push analytics start in onStart
 * and stop in onStop when push is enabled. A static count, shared with MFFragmentActivity, rises
 * in onStart and falls in onStop.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.ua.PushNotificationData;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

public class MFActivity extends AppCompatActivity
{
    /**
     * Subclasses call this to lock phones to portrait; tablets keep free rotation.
     */
    protected void setPortraitOnlyOnPhone()
    {
        if (MFApp.isPhone())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.log(this.getClass().getSimpleName() + "::onCreate()");

        if(UIUtils.isKindleFire())
        {
            // This runs right after super.onCreate, before a subclass can call setContentView,
            // which requestWindowFeature requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

	@Override
	protected void onResume()
	{
		super.onResume();
        Utils.log(this.getClass().getSimpleName() + "::onResume()");
        
        // getTitle returns a CharSequence, so a title that is not a String would throw
        // ClassCastException here.
        String pageLabel = (String)this.getTitle();
        Analytics.logPageView(pageLabel);
        ComScoreAnalytics.onActivityResume();
	}

    @Override
    protected void onStart()
    {
        super.onStart();
        Utils.log(this.getClass().getSimpleName() + "::onStart()");
        if (Utils.shallUsePush(this))
			PushNotificationData.startAnalytics(this);
		// Paired with setVisible(false) in onStop, so the count is the number of started
		// activities; two started activities give 2.
		setVisible(this, true);
		Analytics.startTracking(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        Utils.log(this.getClass().getSimpleName() + "::onStop()");
        if (Utils.shallUsePush(this))
			PushNotificationData.stopAnalytics(this);
        setVisible(this, false);
		Analytics.stopTracking(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Utils.log(this.getClass().getSimpleName() + "::onPause()");
        ComScoreAnalytics.onActivityPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Utils.log(this.getClass().getSimpleName() + "::onDestroy()");
    }

    /**
     * Static and shared by every instance of both base classes; it changes only from lifecycle
     * callbacks, which run on the main thread.
     */
    static private int mVisibleActivityCount = 0;
    public static void setVisible(Activity activity, boolean isVisible)
    {
        if(isVisible)
            mVisibleActivityCount++;
        else
            mVisibleActivityCount--;
    }

    public static int getVisibilityCount()
    {
        return mVisibleActivityCount;
    }

    public void showToast(String message)
    {
    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Posts the toast to the UI thread, so worker threads can call this.
     */
    public void showToastOnUiThread(final String message)
    {
    	final Context context = this;
		runOnUiThread(new Runnable() 
    	{
			public void run() 
    		{				
    			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    		}
    	});
    }
}
