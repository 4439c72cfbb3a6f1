/*
 * On a tablet-sized screen, checks that the section front fills its weather widget from the
 * content server's data and that tapping the widget opens the weather page in the Webkit activity.
 * The qualifiers choose the 600dp-wide layout that the view lookups rely on.
 */
package com.calvabex.utils;

import android.content.Intent;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.FrontScreen;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.Webkit;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w600dp-h1000dp")
public class WeatherTest {
	@Test
	public void tabletFrontShowsTheWeatherAndOpensItsDetails() throws Exception {
		SectionFront front = FrontScreen.start();
		TextView conditions = front.findViewById(R.id.condition_textview);
		// The condition text arrives asynchronously. If the 5 s wait runs out, the assertEquals
		// below fails on the empty text.
		AppRunner.runUntil(() -> conditions.getText().length() > 0, 5000);
		assertEquals("Light snow", conditions.getText().toString());
		assertEquals("31\u00b0", ((TextView) front.findViewById(R.id.temperature_textview)).getText().toString());
		assertEquals("New York, NY", ((TextView) front.findViewById(R.id.location_textview)).getText().toString());

		front.findViewById(R.id.weatherLayout).performClick();
		// nextStarted returns the intent the front started. The page URL travels in the
		// "WebKitUrl" extra.
		Intent details = FrontScreen.nextStarted(front);
		assertEquals(Webkit.class.getName(), details.getComponent().getClassName());
		assertEquals("https://localhost:8443/pages/weather.html", details.getStringExtra("WebKitUrl"));
	}
}
