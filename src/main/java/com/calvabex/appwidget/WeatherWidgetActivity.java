/*
 * Shows current weather in a home-screen widget, fetched off the main thread. onUpdate stores the
 * context in the static mContext, shows the bare widget_weather layout on each widget and starts
 * UpdateWeatherService. The service's worker thread calls getLatestWeather to fill the static
 * weatherInfo, and only when that succeeds calls setupWeather. setupWeather builds the finished
 * views on another thread. The service reads mContext, so it depends on onUpdate having run first
 * in the same process.
 */
package com.calvabex.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.Webkit;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.Weather;

/**
 * Implementation of App Widget functionality.
 */
public class WeatherWidgetActivity extends AppWidgetProvider {

	private static Context mContext;
	public static Weather.WeatherInfo weatherInfo = null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		mContext = context;

		for (int appWidgetId : appWidgetIds) {

			// The plain layout is pushed before any data exists, so the widget shows its default
			// content until setupWeather replaces it.
			RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget_weather);
			AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
			// The service is started once per widget id, so three widgets start three fetches.
			mContext.startService(new Intent(context, UpdateWeatherService.class));
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		context.stopService(new Intent(context, UpdateWeatherService.class));
	}

	public static class UpdateWeatherService extends Service {

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {

			new Thread("WeatherUpdateService:onStartCommand()") {
				@Override
				public void run() {

					try {
						if (getLatestWeather(mContext))
							setupWeather(mContext);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

			// stopSelf runs as soon as the thread is started, without waiting for the fetch; the
			// thread keeps running on its own.
			stopSelf();
			return START_REDELIVER_INTENT;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	private static void setupWeather(final Context context) {

		new Thread("setupWeather()") {
			@Override
			public void run() {

				try {
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);

					// weatherInfo is the static field filled by getLatestWeather, which must have
					// succeeded before this thread runs.
					Bitmap bmp = ImageLoader.getInstance().loadImageSync(weatherInfo.mWeatherImage);
					views.setImageViewBitmap(R.id.weather_imageview, bmp);

					// Appends a degree sign, so a temperature of 21 is shown as "21°".
					views.setTextViewText(R.id.temperature_textview, weatherInfo.mTemperature + "\u00b0");

					views.setTextViewText(R.id.location_textview, weatherInfo.mLocation);

					views.setTextViewText(R.id.condition_textview, weatherInfo.mConditionText);

					//hide progress
					views.setViewVisibility(R.id.loading, View.GONE);

					// Targets the provider class rather than one id, so every instance of the
					// widget gets the same views.
					ComponentName componentName = new ComponentName(context, WeatherWidgetActivity.class);

					//get weather details PendingIntent
					Intent intent = new Intent(context, Webkit.class);
					intent.putExtra("WebKitUrl", weatherInfo.mWeatherDetailsUrl);
					intent.putExtra("Title", "Weather");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// replaces its extras with the latest details URL.
					PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.weather_widget, pendIntent);

					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(componentName, views);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns false if either the fetch or the image load throws, so setupWeather is skipped.
	 * weatherInfo may already hold the new value when the image load fails.
	 */
	private static boolean getLatestWeather(Context context) {

		boolean retValue = true;
		try {
			weatherInfo = NetworkHelper.getWeather(context, true);
			ImageLoader.getInstance().loadImageSync(weatherInfo.mWeatherImage);
		} catch (Exception e) {
			retValue = false;
			e.printStackTrace();
		}
		return retValue;
	}
}
