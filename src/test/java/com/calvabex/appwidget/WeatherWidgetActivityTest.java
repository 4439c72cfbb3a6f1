/*
 * Checks the weather widget end to end against the local content server, after the app has been
 * launched. The test creates a widget, runs the update service this starts, and waits until the
 * widget's views are filled from the weather feed and given a click listener. A tap on the widget
 * must then start the web screen with the weather page URL. The WidgetHost shadow makes a
 * provider-wide update reach each widget of that provider, so the created widget shows what the
 * service sends.
 */
package com.calvabex.appwidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.Webkit;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherWidgetActivityTest.WidgetHost.class)
public class WeatherWidgetActivityTest {
	/** The device's widget service: an update for a provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Sends the views to every widget id registered for the provider, so the per-id view
			// the test reads is refreshed.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void updateShowsWeatherFeedAndTapOpensDetails() throws Exception {
		ContentServer.start();
		AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(WeatherWidgetActivity.class, R.layout.widget_weather);
		// Robolectric does not run started services by itself, so the intent is taken, and the
		// service is built and given one start command here.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(WeatherWidgetActivity.UpdateWeatherService.class, service).create().startCommand(0, 1);
		// Waiting for the click listener, rather than for text, lets the test go on only once the
		// widget holds its tap action.
		assertTrue(AppRunner.runUntil(() -> shadowOf(manager).getViewFor(id).findViewById(R.id.weather_widget).hasOnClickListeners(), 10000));
		View widget = shadowOf(manager).getViewFor(id);
		assertEquals("31\u00b0", text(widget, R.id.temperature_textview));
		assertEquals("New York, NY", text(widget, R.id.location_textview));
		assertEquals("Light snow", text(widget, R.id.condition_textview));
		assertNotNull(((ImageView) widget.findViewById(R.id.weather_imageview)).getDrawable());

		widget.findViewById(R.id.weather_widget).performClick();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Webkit.class.getName(), web.getComponent().getClassName());
		assertEquals("https://localhost:8443/pages/weather.html", web.getStringExtra("WebKitUrl"));
	}
}
