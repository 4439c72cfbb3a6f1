/*
 * Lets the user choose whether the offline download includes article images and full galleries,
 * and logs that choice to two analytics services. It then starts Offline.downloadAllSections on a
 * new thread and closes. On a configuration change it rebuilds its layout and carries the checkbox
 * states over.
 */
package com.calvabex.offline;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calvabex.activity.MFActivity;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;

public class OfflineOptions extends MFActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones get a full-screen light theme, other devices a translucent one.
		if (MFApp.isPhone())
			super.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		else
			super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.offline_options);
		View header = findViewById(R.id.header);
		ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
		UIUtils.paintBanner(bannerImage, header);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnDownload).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnCancel || view.getId() == R.id.back) {
			finish();
		} else if (view.getId() == R.id.btnDownload) {
			// Read into final locals so the background thread captures the values, not the views.
			final boolean chkMainArticleImg = ((CheckBox) findViewById(R.id.chkMainArticleImg)).isChecked();
			final boolean chkFullGalleries = ((CheckBox) findViewById(R.id.chkFullGalleries)).isChecked();
			
			String eventLabel;
			if (chkMainArticleImg && chkFullGalleries) {
				eventLabel = "Article Images and Photo Galleries";
			} else if (chkMainArticleImg) {
				eventLabel = "Article Images Only";
			} else {
				eventLabel = "No Images";
			}
			
			WhizGoogleAnalytics.logEvent("Offline Download", "Selection", eventLabel);
			ComScoreAnalytics.onLogEvent("Offline Download", "Selection: " + eventLabel);
			
			// Runs on its own thread so network and image loading stay off the UI thread. It uses
			// the application context because this activity finishes right after starting the
			// thread.
			Thread thOffline = new Thread("OfflineData") {
				@Override
				public void run() {
					try {
						Offline.downloadAllSections(getApplicationContext(), chkMainArticleImg, chkFullGalleries);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thOffline.start();
			showToast("The app will download all the news sections as per your selected preferences. You can check the progress in notification bar.");
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The states are read before setContentView replaces the views and restored afterwards.
		// The banner and click listeners must be set again because the views are new.
		boolean chkMainArticleImg = ((CheckBox) findViewById(R.id.chkMainArticleImg)).isChecked();
		boolean chkFullGalleries = ((CheckBox) findViewById(R.id.chkFullGalleries)).isChecked();
		super.setTheme(MFApp.isPhone() ? android.R.style.Theme_Holo_Light_NoActionBar : android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.offline_options);
		((CheckBox) findViewById(R.id.chkMainArticleImg)).setChecked(chkMainArticleImg);
		((CheckBox) findViewById(R.id.chkFullGalleries)).setChecked(chkFullGalleries);

		View header = findViewById(R.id.header);
		ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
		UIUtils.paintBanner(bannerImage, header);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnDownload).setOnClickListener(this);
		super.onConfigurationChanged(newConfig);
	}
}
