/*
 * Serializes bridge results into the JSON strings returned to the creative's JavaScript. Every
 * builder goes through object, which pairs alternating name and value arguments. Answers that
 * carry a value wrap it as {"success":true,"result":...}, while events and status answers are flat
 * objects such as {"visible":true}.
 */
package com.garrotor.advert.bridge;

import android.graphics.Point;

import com.garrotor.advert.Size;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON strings the bridge hands back to the creative's JavaScript.
 */
final class JsResponses {

    static String success() {
        return object("success", true).toString();
    }

    static String error(String message) {
        return result(message, false);
    }

    static String result(String message, boolean success) {
        return object("success", success, "message", message).toString();
    }

    static String booleanResult(boolean result) {
        return value(result);
    }

    static String styling(String metadata) {
        return value(metadata);
    }

    static String deviceAttributes(float lux) {
        // Unlike deviceAttributesEvent, the reading is nested under result, e.g.
        // {"success":true,"result":{"lux":12.5}}.
        return value(object("lux", lux));
    }

    static String deviceAttributesEvent(float lux) {
        return object("lux", lux).toString();
    }

    static String visibility(boolean visible) {
        return object("visible", visible).toString();
    }

    static String sizeJson(Size size) {
        // A null size gives a null string instead of a JSON object.
        return size == null ? null : size(size).toString();
    }

    static String scrollData(Point scroll, Size contentSz, Size viewportSz, Point screenPos, Point windowPos, Size windowSz, boolean visible) {
        return object("scroll", point(scroll), "contentSize", size(contentSz), "viewportSize", size(viewportSz),
                "screenPosition", point(screenPos), "windowPosition", point(windowPos), "windowSize", size(windowSz),
                "visible", visible).toString();
    }

    private static String value(Object result) {
        return object("success", true, "result", result).toString();
    }

    private static JSONObject point(Point p) {
        return object("x", p.x, "y", p.y);
    }

    private static JSONObject size(Size s) {
        return object("width", s.getWidth(), "height", s.getHeight());
    }

    /** Builds an object from name, value pairs. */
    private static JSONObject object(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Arguments are read two at a time: names at even indexes must be Strings or the cast
            // throws, and an odd count makes pairs[i + 1] throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, such as for a NaN or infinite lux, becomes unchecked, so no caller
            // needs a try block.
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
