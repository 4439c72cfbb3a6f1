/*
 * Holds a rectangle's integer origin and size and converts it to and from a JSON object with keys
 * x, y, width and height, which parseFromJson and getJson both use.
 */
package com.garrotor.advert.vrvtypes;

import com.garrotor.advert.bridge.JsonFields;
import com.garrotor.advert.bridge.JsonParseException;
import com.garrotor.advert.bridge.errors.ValidationException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResizeBounds {
    private int originX;
    private int originY;
    private int width;
    private int height;

    /**
     * All four values are zero until set by parseFromJson.
     */
    public ResizeBounds() {
    }

    public ResizeBounds(int x, int y, int width, int height) {
        this.originX = x;
        this.originY = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Fields are set one at a time, so if reading "width" throws, x and y already hold the new
     * values while width and height keep their old ones.
     */
    public void parseFromJson(String json) throws JSONException, JsonParseException, ValidationException {
        JSONObject root = new JSONObject(json);
        originX = JsonFields.getInt(root, "x");
        originY = JsonFields.getInt(root, "y");
        width = JsonFields.getInt(root, "width");
        height = JsonFields.getInt(root, "height");
    }

    /**
     * For example, new ResizeBounds(10, 20, 300, 250) gives an object with x 10, y 20, width 300
     * and height 250.
     */
    public String getJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("x", originX);
        root.put("y", originY);
        root.put("width", width);
        root.put("height", height);

        return root.toString();
    }

    public int getX() {
        return originX;
    }

    public int getY() {
        return originY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
