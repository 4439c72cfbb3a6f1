/*
 * Holds one resize flag and converts it to and from JSON under the key "animateTransition", so
 * getJson output parses back to the same value.
 */
package com.garrotor.advert.vrvtypes;

import com.garrotor.advert.bridge.JsonFields;
import com.garrotor.advert.bridge.JsonParseException;
import com.garrotor.advert.bridge.errors.ValidationException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResizeAttributes {

    /**
     * Stays false when the no-argument constructor is used and nothing is parsed.
     */
    private boolean resizeAnimation;

    public ResizeAttributes() {
    }

    public ResizeAttributes(boolean animate) {
        resizeAnimation = animate;
    }

    public void parseFromJson(String json) throws JSONException, JsonParseException, ValidationException {
        JSONObject root = new JSONObject(json);
        // If the JSON or the field read throws, this assignment never runs and the old value is
        // kept.
        resizeAnimation = JsonFields.getBoolean(root, "animateTransition");
    }

    public String getJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("animateTransition", resizeAnimation);

        return root.toString();
    }

    public boolean isResizeAnimation() {
        return resizeAnimation;
    }
}
