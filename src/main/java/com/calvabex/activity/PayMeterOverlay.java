package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is shown when the user has completed reading some free stories
 * and is now asked to login as a member to read further.
 */
public class PayMeterOverlay extends MFFragmentActivity implements View.OnClickListener {
	/**
	 * Request code passed to startActivityForResult when the overlay is launched, so the caller
	 * can match the result.
	 */
	public static final int   PAYMETER_REQUEST = 153;

	public static final int   RESULT_ALL_FREE_USED = RESULT_FIRST_USER+1;

	// This interface allows the callback method to receive the return from this Activity.
	public interface OnPaymeterDialogClosedListener {
		public void OnPaymeterDialogClosed(boolean fLoginClicked);
		public void OnAllFreeUsed();
	}

	// This activity can contain only one instance anywhere, ensure only one instance
	private static boolean   isShowing = false;
	/**
	 * Static, so the launcher survives into the overlay instance. It is set only when the overlay
	 * is started and cleared in finish() and at the start of showOverlayIfRequired. It must
	 * implement OnPaymeterDialogClosedListener; a failed cast is caught and only printed.
	 */
	private static Activity  mParentActivity = null;

	/**
	 * Compared in finish() against the stored viewed count to decide whether to fire
	 * OnAllFreeUsed.
	 */
	private int              mTotalFreeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only one overlay at a time; a second instance closes without building its UI.
		if (isShowing) {
			finish();
		}
		else {
			setPortraitOnlyOnPhone();
			setContentView(R.layout.paymeter_overlay);

			Button btnLogin = (Button) findViewById(R.id.login);
			Button btnCancel = (Button) findViewById(R.id.cancel);

			btnLogin.setOnClickListener(this);
			btnCancel.setOnClickListener(this);

			UIUtils.setAppColor(btnLogin);
			UIUtils.setAppColor(btnCancel);

			Intent intent = getIntent();
			// Defaults to 0 when the extra is absent.
			mTotalFreeCount = intent.getIntExtra("TotalFreeCount", 0);
			String configMessage = intent.getStringExtra("Message");

			String message;
			// optString returns an empty string for a missing "message" key, so this fallback also
			// covers config entries without one. Example: endAtCount 5 and last count 10 give "You
			// have read 5 of 10 free items...".
			if (configMessage == null || configMessage.length() == 0) {
				int freeViewedCount = intent.getIntExtra("FreeViewedCount", 0);
				message = "You have read " + freeViewedCount + " of " + mTotalFreeCount +
						" free items for this month. Please login to view complete story.";
			}
			else {
				message = configMessage;
			}

			TextView msg = (TextView) findViewById(R.id.message);
			msg.setText(message);

			// Set only once the UI is built; finish() clears it.
			isShowing = true;
		}
	}

	/**
	 * Returns true when there is no paymeter config, or when this month's viewed count has reached
	 * the "count" of the last config entry. Example: count 5 with 5 viewed gives true, with 4
	 * viewed gives false. A malformed config gives false. As a side effect it resets the stored
	 * count on a month change.
	 */
	public static boolean isPayMeterEnabled(Context context) {
		boolean fAllFreeUsed = true;
		try {
			// Check for paymeter related info and return true if no paymeter config is found
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
			String paymeterConfig = appPrefs.getPayMeterConfig();
			if (paymeterConfig == null || paymeterConfig.length() == 0)
				return fAllFreeUsed;

			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);

			int freeViewedCount = userPrefs.getFreeStoryViewedCount();
			int lastMonthIndex = userPrefs.getLastFreeStoryViewedInMonth();
			// Only the month of the year (0-11) is compared; no year is stored.
			int currentMonthIndex = Calendar.getInstance().get(Calendar.MONTH);
			if (lastMonthIndex != currentMonthIndex) {
				// reset the viewed count if in another month, otherwise this app is
				// not going to be used for ever
				freeViewedCount = 0;
				userPrefs.setFreeStoryViewedCount(freeViewedCount);
				userPrefs.setLastFreeStoryViewedInMonth(currentMonthIndex);
			}

			JSONObject jMain = new JSONObject(paymeterConfig);
			JSONArray jConfigArray = jMain.getJSONArray("paymeter_config");
			// The last entry's count is the monthly allowance. An empty array throws JSONException
			// here, which yields false.
			JSONObject jObject = jConfigArray.getJSONObject(jConfigArray.length()-1);
			int totalFreeCount = jObject.getInt("count");
			fAllFreeUsed = (freeViewedCount < totalFreeCount) ? false : true;
		}
		catch (JSONException e) {
			e.printStackTrace();
			// Malformed config means the paymeter is treated as not exhausted.
			fAllFreeUsed = false;
		}

		return fAllFreeUsed;
	}

	/**
	 * This method shows a small overlay dialog to let the user login and use his
	 * subscription if he has done more than free stories alloted for this month.
	 */
	public static boolean showOverlayIfRequired(Activity callerActivity, ContentTable.ContentItem storyItem) {
		// Already showing returns true without counting a view. Subscribers and a missing config
		// return false, also without counting.
		boolean fShowing = false;
		try {
			if (isShowing)
				return true;

			mParentActivity = null;
			Subscription.Status subStatus = Subscription.getStatus(callerActivity, storyItem);
			if (subStatus == Subscription.Status.SL_SUBSCRIBED)
				return false;

			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(callerActivity);
			String paymeterConfig = appPrefs.getPayMeterConfig();
			if (paymeterConfig == null || paymeterConfig.length() == 0)
				return false;

			ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(callerActivity);
			int freeViewedCount = userPrefs.getFreeStoryViewedCount();
			int lastMonthIndex = userPrefs.getLastFreeStoryViewedInMonth();
			int currentMonthIndex = Calendar.getInstance().get(Calendar.MONTH);
			if (lastMonthIndex != currentMonthIndex) {
				// reset the viewed count if in another month, otherwise this app is
				// not going to be used for ever
				freeViewedCount = 0;
				userPrefs.setFreeStoryViewedCount(freeViewedCount);
				userPrefs.setLastFreeStoryViewedInMonth(currentMonthIndex);
			}

			JSONObject jMain = new JSONObject(paymeterConfig);
			JSONArray jConfigArray = jMain.getJSONArray("paymeter_config");
			int configSize = jConfigArray.length();

			// An empty array throws here, so nothing is shown and the count is not incremented.
			JSONObject jObject = jConfigArray.getJSONObject(configSize-1);
			int totalFreeCount = jObject.getInt("count");

			// Each non-null entry is a threshold. The overlay appears on the view just before it
			// is reached, and on every view once the last one is passed. Example: counts [3,5]
			// show it at 2 viewed, at 4 viewed, and for every value from 5 on.
			for (int i = 0; i < configSize; i++) {
				if (!jConfigArray.isNull(i)) {
					jObject = jConfigArray.getJSONObject(i);
					int endAtCount = jObject.getInt("count");
					// Show upsell if free item viewed count is one less than endAtCount
					// or if this is the last element of config and free viewed count is
					// more than endAtCount
					if (freeViewedCount == (endAtCount-1) || (i == (configSize-1) && freeViewedCount >= endAtCount)) {
						String overlayUrl = jObject.optString("overlay_url");
						String message = jObject.optString("message");

						Intent intent = new Intent(callerActivity, PayMeterOverlay.class);
						// Sends the threshold, not the real count, so beyond the last entry the
						// text reads "N of N".
						intent.putExtra("FreeViewedCount", endAtCount);
						intent.putExtra("TotalFreeCount", totalFreeCount);
						intent.putExtra("OverlayUrl", overlayUrl);
						intent.putExtra("Message", message);
						callerActivity.startActivityForResult(intent, PAYMETER_REQUEST);

						// Remembered only after launching so the button and finish callbacks reach
						// this caller.
						mParentActivity = callerActivity;
						fShowing = true;
						break;
					}
				}
			}

			// Counts this view whether or not the overlay was shown. This runs before the user
			// closes the overlay, so finish() sees the incremented value.
			userPrefs.setFreeStoryViewedCount(freeViewedCount+1);
			userPrefs.setLastFreeStoryViewedInMonth(currentMonthIndex);
		}
		catch (JSONException e) {
			e.printStackTrace();
			fShowing = false;
		}

		return fShowing;
	}

	@Override
	public void onClick(View v) {
		int buttonId = v.getId();
		if (buttonId == R.id.cancel) {
			// Cancel does not notify the caller of a login; finish() may still report
			// OnAllFreeUsed.
			finish();  // the overlay works only as interstitial, so just close it
		}
		else if (buttonId == R.id.login) {
			if (mParentActivity != null) {
				try {
					OnPaymeterDialogClosedListener caller = (OnPaymeterDialogClosedListener) mParentActivity;
					caller.OnPaymeterDialogClosed(true);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			finish();
		}
	}

	@Override
	public void finish() {
		// Cleared first so a later showOverlayIfRequired can launch again.
		isShowing = false;

		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
		int freeViewedCount = userPrefs.getFreeStoryViewedCount();

		// If all free article have been used, call the callback listener to let the parent know
		if (mTotalFreeCount == freeViewedCount && mParentActivity != null) {
			try {
				OnPaymeterDialogClosedListener caller = (OnPaymeterDialogClosedListener) mParentActivity;
				caller.OnAllFreeUsed();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Dropped so a finished caller is never called back later.
		mParentActivity = null;

		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Back goes straight to finish(), so the same reset and callback run as for the buttons.
		finish();
	}
}
