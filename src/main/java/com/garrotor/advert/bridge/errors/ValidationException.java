package com.garrotor.advert.bridge.errors;

/**
 * A field of the creative's JSON has the wrong type.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
