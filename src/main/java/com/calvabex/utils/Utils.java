package com.calvabex.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
	private static final String LOG_TAG = "MFApp";

	/**
	 * Views of one list row, kept in the row's tag. rowType records the layout the row was
	 * inflated from, so a recycled row is reused only for the same layout.
	 */
	public static class ViewHolder {
		public enum RowType {FEATURE_ROW, ROW_WITH_ICON, ROW_WITHOUT_ICON};
		public RowType rowType;
		public TextView title;
		public TextView desc;
		public TextView pubDate;
		public TextView photoCount;
		public ImageView icon;
		public ImageView contentType;
		public ImageView photosIcon;
		public ImageView videoIcon;
		public FrameLayout adLayout;
		public FrameLayout native_ad;
		public int position;
	}

	public static void log(String msg) {
		log(LOG_TAG, msg);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static DisplayImageOptions getImageOptions() {
		// Disk caching also keeps the images Offline downloads for later use.
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * The image view's tag holds its spinner, which is shown while the image loads.
	 */
	public static SimpleImageLoadingListener getImageListener() {
		return new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				setSpinner(view, View.VISIBLE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				setSpinner(view, View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				setSpinner(view, View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				setSpinner(view, View.GONE);
			}
		};
	}

	private static void setSpinner(View view, int visibility) {
		if (view != null && view.getTag() instanceof View)
			((View) view.getTag()).setVisibility(visibility);
	}

	public static String stripHTMLTags(String html) {
		if (html == null)
			return null;
		// Images become U+FFFC placeholders, which are dropped.
		return Html.fromHtml(html).toString().replace("\uFFFC", "").trim();
	}

	public static void showDialog(Context context, int title, int message, int positiveButton, int negativeButton,
			Runnable positiveAction, Runnable negativeAction) {
		showDialog(context, context.getString(title), context.getString(message), context.getString(positiveButton),
				context.getString(negativeButton), positiveAction, negativeAction);
	}

	/**
	 * A button with null text is left out; a button with a null action only closes the dialog.
	 */
	public static void showDialog(Context context, String title, String message, String positiveButton,
			String negativeButton, final Runnable positiveAction, final Runnable negativeAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (positiveAction != null)
						positiveAction.run();
				}
			});
		}
		if (negativeButton != null) {
			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (negativeAction != null)
						negativeAction.run();
				}
			});
		}
		builder.show();
	}

	public static int scalePixels(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * True once the user's update interval (minutes) has passed since lastUpdated (ms).
	 */
	public static boolean isUpdateNeeded(long lastUpdated) {
		int minutes = new ConfigPrefs.UserPrefs(MFApp.getMFAppContext()).getUpdateInterval();
		return System.currentTimeMillis() - lastUpdated > minutes * 60000L;
	}

	/**
	 * Push is used when a push back end (Urban Airship or the Whiz server) is configured.
	 */
	public static boolean shallUsePush(Context context) {
		Resources res = context.getResources();
		return !TextUtils.isEmpty(res.getString(R.string.uaAppKey)) || !TextUtils.isEmpty(res.getString(R.string.whizPushUrl));
	}

	public static String getPrimaryGoogleAccount(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (accounts.length > 0)
				return accounts[0].name;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns where a short link redirects to, or null.
	 */
	public static String getExpandedBitlyURL(Context context, String shortUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(shortUrl).openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(NetworkHelper.CONNECTION_TIME_OUT);
			conn.setReadTimeout(NetworkHelper.CONNECTION_TIME_OUT);
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			return location;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Null when in-app purchases are not configured.
	 */
	public static IabHelper getIabHelper(Context context) {
		if (!IABConfig.useIAP(context))
			return null;
		return new IabHelper(context, new IABConfig(context).getGoogleLicenseKey());
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Writes data to fileName in the app's files dir and returns its path, or null on failure.
	 */
	public static String createFile(Context context, String fileName, String data) {
		File file = new File(context.getFilesDir(), fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data.getBytes("UTF-8"));
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Intent createEmailIntent(String mailtoUrl) {
		return new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUrl));
	}
}
