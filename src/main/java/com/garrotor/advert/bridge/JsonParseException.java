package com.garrotor.advert.bridge;

/**
 * A field the creative's JSON must carry is missing.
 */
public class JsonParseException extends Exception {

    public JsonParseException(String message) {
        super(message);
    }
}
