/*
 * Reads required int and boolean fields from a creative's JSON object and tells two failures
 * apart. A missing field raises JsonParseException, and a field of the wrong type raises
 * ValidationException.
 */
package com.garrotor.advert.bridge;

import com.garrotor.advert.bridge.errors.ValidationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed reads of required fields from a creative's JSON.
 */
public class JsonFields {

    public static int getInt(JSONObject json, String name) throws JSONException, JsonParseException, ValidationException {
        Object value = get(json, name);
        // A field holding JSON null is present but is not a Number, so it fails here as a
        // ValidationException.
        if (!(value instanceof Number)) {
            throw new ValidationException("Field \"" + name + "\" is not a number.");
        }
        // Any Number is accepted and truncated by intValue, so 2.9 reads as 2.
        return ((Number) value).intValue();
    }

    public static boolean getBoolean(JSONObject json, String name) throws JSONException, JsonParseException, ValidationException {
        Object value = get(json, name);
        if (!(value instanceof Boolean)) {
            throw new ValidationException("Field \"" + name + "\" is not a boolean.");
        }
        return (Boolean) value;
    }

    private static Object get(JSONObject json, String name) throws JSONException, JsonParseException {
        if (!json.has(name)) {
            throw new JsonParseException("Field \"" + name + "\" is missing.");
        }
        return json.get(name);
    }
}
