/*
 * Exercises the bridge between an ad creative's JavaScript and the native ad view. The test calls
 * the object the bridge registers on the container as the page would, and reads back the
 * javascript: URL the bridge loads as its answer. Each call carries a callback id, and the answer
 * is a vrvsdk function call holding a quote-escaped JSON result and that id. Answers are posted to
 * the main looper, so answer() idles it before reading, and each assertion sees only the latest
 * answer. The tests cover local notifications, scroll and sensor data, resize requests and
 * sharing.
 */
package com.garrotor.advert.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.garrotor.advert.AdView;
import com.garrotor.advert.ScrollDataListener;
import com.garrotor.advert.Size;

import java.time.OffsetDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Ad creative bridge: the creative's JavaScript calls answer through vrvsdk.execute... */
@RunWith(RobolectricTestRunner.class)
public class AdViewBridgeTest {

    private Activity activity;
    private AdView adView;
    private AdContainer container;
    private AdViewBridge bridge;
    private ScrollDataListener js;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adView = new AdView(activity);
        container = new AdContainer(activity);
        bridge = new AdViewBridge(adView, container, "{\"lat\":51.5}");
        bridge.attachJavascriptInterface(container);
        // Fetches the interface by the name it was added under, so the test calls the same object
        // the page would.
        js = (ScrollDataListener) shadowOf(container).getJavascriptInterface("inova_android_vrvsdk");
    }

    /** The last javascript: URL the page got, once the main thread has run. */
    private String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last loaded URL is kept, so an answer that a later one replaced cannot be
        // checked.
        return shadowOf(container).getLastLoadedUrl();
    }

    private static String esc(String json) {
        // Escapes double quotes so the JSON can sit inside a single-quoted JavaScript string.
        // Single quotes and backslashes are left as they are, so expected values must not contain
        // them.
        return json.replace("\"", "\\\"");
    }

    /**
     * For example, result {"a":1} with id n1 gives
     * javascript:vrvsdk.executeStandardCallback('{\"a\":1}','n1');
     */
    private static String callback(String result, String id) {
        return "javascript:vrvsdk.executeStandardCallback('" + esc(result) + "','" + id + "');";
    }

    @Test
    public void localNotificationIsStoredScheduledAndAnswered() {
        // The date is an ISO-8601 offset date-time. The alarm must fire at its epoch millisecond,
        // and the text must be stored under "ad_notifications" in the "verveapi" preferences.
        js.scheduleLocalNotification("Sale today", "2099-01-01T09:00:00Z", "n1");
        assertEquals(callback(JsResponses.success(), "n1"), answer());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(OffsetDateTime.parse("2099-01-01T09:00:00Z").toInstant().toEpochMilli(),
                shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertTrue(activity.getSharedPreferences("verveapi", Context.MODE_PRIVATE)
                .getString("ad_notifications", "").contains("Sale today"));

        // "tomorrow" does not parse as a date, so the creative gets the error answer.
        js.scheduleLocalNotification("Sale today", "tomorrow", "n2");
        assertEquals(callback(JsResponses.error("Notification date missing or invalid."), "n2"), answer());
    }

    @Test
    public void scrollDataAndDeviceSensorsReachTheCreative() {
        js.subscribeScrollDataListener("s1");
        assertEquals(callback(JsResponses.success(), "s1"), answer());
        // An update from the native side goes to every subscribed listener through
        // executeScrollEventListeners and carries no callback id.
        bridge.updateScrollData(new Point(0, 120), new Size(360, 2000), new Size(360, 640), new Point(0, 0),
                new Point(0, 300), new Size(320, 50), true);
        String data = JsResponses.scrollData(new Point(0, 120), new Size(360, 2000), new Size(360, 640), new Point(0, 0),
                new Point(0, 300), new Size(320, 50), true);
        assertEquals("javascript:vrvsdk.executeScrollEventListeners('" + esc(data) + "');", answer());
        // sendScrollDataEvent answers with the data from the last update, under its own id.
        js.sendScrollDataEvent("s2");
        assertEquals(callback(data, "s2"), answer());

        // startDeviceSensors starts the sensor, so the creative can read it
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(3);
        // The sensor must be added to the shadow manager before startDeviceSensors so that it can
        // be found and registered.
        shadowOf(sensors).addSensor(sensor);
        bridge.startDeviceSensors();
        // The value 42 reaches the registered listener, and getDeviceAttributes then reports it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{42f}).build());
        js.getDeviceAttributes("d1");
        assertEquals(callback(JsResponses.deviceAttributes(42f), "d1"), answer());

        // Once the creative's last device attribute listener goes, the sensor stops.
        js.subscribeDeviceAttributesListener("d2");
        assertEquals(callback(JsResponses.success(), "d2"), answer());
        // One sensor listener is registered while the creative is listening.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // The id d3 only tags this answer and need not match d2 from the subscribing call.
        js.unsubscribeDeviceAttributesListener("d3");
        assertEquals(callback(JsResponses.success(), "d3"), answer());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void resizeAndShareAnswer() {
        String bounds = "{\"x\":0,\"y\":0,\"width\":320,\"height\":250}";
        // With no AdResizeCallback on the ad view, the request fails with a message, and the
        // bounds come back as the string 'null'.
        js.requestNewBounds(bounds, "{\"animateTransition\":true}", "r1");
        assertEquals("javascript:vrvsdk.executeRequestNewBoundsCallback(false, 'AdResizeCallback not set.', 'null', 'r1');",
                answer());

        // This callback reports success at once with the requested bounds, which are echoed back
        // escaped.
        adView.setAdResizeCallback((b, animate, id) -> bridge.notifyResizeResult(true, null, b, id));
        js.requestNewBounds(bounds, "{\"animateTransition\":true}", "r2");
        assertEquals("javascript:vrvsdk.executeRequestNewBoundsCallback(true, 'null', '" + esc(bounds) + "', 'r2');", answer());
        // Even with a callback set, bounds that have only x fail with the parse error.
        js.requestNewBounds("{\"x\":0}", "{}", "r3");
        assertEquals("javascript:vrvsdk.executeRequestNewBoundsCallback(false, 'Could not parse bounds or attributes.', 'null', 'r3');",
                answer());

        // With no service named, the text and the URL are joined with a space into an ACTION_SEND
        // intent.
        js.share(null, "Read this", "https://example.com/a", null, "sh1");
        assertEquals(callback(JsResponses.success(), "sh1"), answer());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Read this https://example.com/a", sent.getStringExtra(Intent.EXTRA_TEXT));
        // An unknown service name is rejected even when there is text to share. All-null data is
        // rejected as having nothing to share.
        js.share("fax", "Read this", null, null, "sh2");
        assertEquals(callback(JsResponses.error("Service unknown."), "sh2"), answer());
        js.share(null, null, null, null, "sh3");
        assertEquals(callback(JsResponses.error("No data to share."), "sh3"), answer());
    }
}
