/*
 * Tracks the peak acceleration of the device, in multiples of standard gravity, from each start
 * onward. The sensor listener low-pass filters accelerometer readings to estimate gravity,
 * subtracts that estimate to get linear acceleration, and forwards the three components to every
 * listener in the set. The internal max-G listener keeps the largest magnitude seen, start resets
 * the peak and registers with the first accelerometer, and getSummary formats the peak. stop
 * removes the max-G listener and unregisters from the sensor once the set is empty.
 */
package com.solnonia.vtlib.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class GForceMonitor {

    /**
     * Copy-on-write, so the set can change while sensor callbacks iterate it; adding the same
     * listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<AccelerationListener> listeners =
            new CopyOnWriteArraySet<>();

    private SensorEventListener sensorListener = new SensorEventListener() {

        // Each reading adds 20% to the gravity estimate: from 0, a reading of 9.8 gives gravity
        // 1.96 and linear 7.84.
        final double alpha = 0.8;
        // The filter state starts at zero and is never reset, so it carries over across stop and
        // start.
        private double gravity[] = new double[3];
        private double linear[] = new double[3];

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

            // A low-pass filter isolates gravity; subtracting it leaves the
            // linear acceleration.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
            linear[0] = event.values[0] - gravity[0];
            linear[1] = event.values[1] - gravity[1];
            linear[2] = event.values[2] - gravity[2];

            for (AccelerationListener listener : listeners) {
                listener.onAcceleration(
                        (float) linear[0],
                        (float) linear[1],
                        (float) linear[2]);
            }
        }
    };

    private AccelerationListener maxGListener = new AccelerationListener() {
        @Override
        public void onAcceleration(float x, float y, float z) {
            // Example: (3, 4, 0) has magnitude 5, and 5 / 9.80665 is about 0.51 G.
            float totalG = (float)Math.sqrt((x * x) + (y * y) + (z * z)) / SensorManager.GRAVITY_EARTH;
            maxG = Math.max(totalG, maxG);
        }
    };

    private SensorManager sensorManager;
    /**
     * Static, so it is shared by every instance.
     */
    private static boolean registered = false;
    private float maxG;

    public GForceMonitor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Stops listening to the accelerometer.
     */
    public void stop() {
        listeners.remove(maxGListener);
        // This class only ever adds maxGListener, so removing it empties the set and the sensor
        // listener is unregistered; any exception from that call is ignored.
        if (listeners.size() == 0) {
            registered = false;

            try {
                sensorManager.unregisterListener(sensorListener);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Starts listening to the accelerometer.
     */
    public void start() {
        // The peak is reset before registering, so each start measures afresh.
        maxG = 0;
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // With no accelerometer nothing is registered, and the peak stays 0.
        if (sensors.size() > 0) {
            Sensor accelerometer = sensors.get(0);
            // The listener is registered at the SENSOR_DELAY_GAME rate, and registered holds the
            // result of registerListener.
            registered = sensorManager.registerListener(sensorListener, accelerometer,
                    SensorManager.SENSOR_DELAY_GAME);
            listeners.add(maxGListener);
        }
    }

    /**
     * Returns a summary of max G.
     */
    public Map<String, String> getSummary() {
        Map<String, String> data = new HashMap<>();
        // Locale.US keeps the decimal point a dot, and the width of 5 pads on the left, so 0.51
        // becomes " 0.51".
        data.put("maxG", String.format(Locale.US, "%5.2f", maxG));
        return data;
    }

}
