package com.calvabex.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class Weather {
	/** The last weather fetched for the section front; null until one arrives. */
	public static WeatherInfo weatherInfo = null;

	public static class WeatherInfo {
		public String mWeatherImage;
		public String mConditionText;
		public String mLocation;
		public String mTemperature;
		public String mWeatherDetailsUrl;
	}

	/**
	 * Fetches the weather off the UI thread and shows it in the given layout, or hides the
	 * layout when there is none.
	 */
	public static void setWeather(final Activity activity, final int weatherLayoutId) {
		new Thread("Weather.setWeather()") {
			@Override
			public void run() {
				final WeatherInfo info = NetworkHelper.getWeather(activity, false);
				weatherInfo = info;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View layout = activity.findViewById(weatherLayoutId);
						if (layout == null)
							return;
						if (info == null) {
							layout.setVisibility(View.GONE);
							return;
						}
						ImageLoader.getInstance().displayImage(info.mWeatherImage,
								(ImageView) layout.findViewById(R.id.weather_imageview), Utils.getImageOptions());
						((TextView) layout.findViewById(R.id.temperature_textview)).setText(info.mTemperature + "\u00b0");
						((TextView) layout.findViewById(R.id.location_textview)).setText(info.mLocation);
						((TextView) layout.findViewById(R.id.condition_textview)).setText(info.mConditionText);
						layout.setVisibility(View.VISIBLE);
					}
				});
			}
		}.start();
	}
}
