/*
 * Registers one listener per helper on the default sensor of a type and stores each new first
 * value in a map shared by all helpers and keyed by sensor type. readValue answers from that map,
 * so it has a reading only after some helper has listened to that type and the sensor has
 * reported. startListening replaces any earlier registration of the helper, and stopListening
 * needs a context to unregister.
 */
package com.garrotor.advert.bridge;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.Nullable;
import android.util.SparseArray;

/**
 * Listens to one device sensor for the bridge and keeps its last reading per sensor type.
 */
class SensorHelper {

    interface Listener {
        void onDeviceAttribute(int type, float reading);
    }

    static class SensorException extends Exception {
        SensorException(String reason) {
            super(reason);
        }

        String getReason() {
            return getMessage();
        }
    }

    /**
     * Static, so readings outlive a helper and the end of listening; the last value stays until a
     * new event replaces it.
     */
    private static final SparseArray<Float> lastReadings = new SparseArray<>();

    private SensorEventListener sensorListener;

    /** Replaces any sensor this helper listens to; the listener may be null to only keep readings. */
    void startListening(Context context, final int type, @Nullable final Listener listener) {
        // Unregistering first keeps each helper to one registered listener, even when it is
        // started twice.
        stopListening(context);
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(type);
        if (sensor == null) {
            // Without such a sensor nothing is registered, and readValue will throw for this type.
            return;
        }
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Only values[0] is kept, e.g. the lux reading of a light sensor.
                lastReadings.put(type, event.values[0]);
                if (listener != null) {
                    listener.onDeviceAttribute(type, event.values[0]);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        manager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    void stopListening(Context context) {
        if (sensorListener != null) {
            ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
            sensorListener = null;
        }
    }

    static float readValue(Context context, int type) throws SensorException {
        // Checked first, so a missing sensor gives a different reason than a sensor that has not
        // reported yet.
        if (((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type) == null) {
            throw new SensorException("Sensor not available.");
        }
        Float value = lastReadings.get(type);
        if (value == null) {
            throw new SensorException("No sensor reading yet.");
        }
        return value;
    }
}
