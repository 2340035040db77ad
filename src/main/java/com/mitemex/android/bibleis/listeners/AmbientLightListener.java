/*
 * Watches the device light sensor and turns its readings into a night-mode decision for a
 * registered callback. The constructor subscribes to the sensor and each reading is buffered. The
 * buffer is averaged once it holds five readings, or two seconds after the first reading of a
 * batch, whichever comes first. The sensor thread and the timer thread share the buffer and the
 * timer only through synchronized methods. Set the listener to receive results, and call destroy
 * to stop sensor updates.
 */
package com.mitemex.android.bibleis.listeners;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AmbientLightListener implements SensorEventListener {
    private Activity m_activity = null;
    private boolean m_night_mode = false;
    private AmbientLightListenerInterface interfaceListener = null;
    private ArrayList<Float> m_light_values = null;
    private Timer m_averaging_timer = null;
    private boolean calculatingAverage = false;


    public AmbientLightListener(Activity activity) {
        m_activity = activity;

        SensorManager sensorManager =
                (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);

        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Accepts any object. One that does not implement the interface raises a ClassCastException
     * naming it, while null casts cleanly and clears the listener.
     */
    public void setInterfaceListener(Object listener) {
        try {
            interfaceListener = (AmbientLightListenerInterface) listener;
        } catch (ClassCastException cce) {
            throw new ClassCastException(listener.toString() + " must implement AmbientLightListenerInterface");
        }
    }

    public void destroy() {
        if (m_activity != null) {
            SensorManager sensorManager =
                    (SensorManager) m_activity.getSystemService(Activity.SENSOR_SERVICE);

            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;

        if (sensor.getType() == Sensor.TYPE_LIGHT) {
            saveLightValue(event.values[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private synchronized void calculateAverage() {
        calculatingAverage = true;
        if (m_light_values != null) {
            float average = 0;
            for (float l : m_light_values) {
                average += l;
            }
            average /= m_light_values.size();

            // Night mode means an average of 10 or less in the sensor's lux units. For example,
            // readings 4, 8, 12, 6 and 10 sum to 40, which averages to 8, so night mode turns on.
            m_night_mode = 10.0F >= average;

            if (interfaceListener != null) {
                // The average may be computed on the timer thread, so the callback is posted to
                // the UI thread.
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        interfaceListener.onNightModeChanged(m_night_mode);
                    }
                });
            }

            m_light_values.clear();
        }

        // When five readings triggered this average, cancelling stops the pending timer from
        // firing on the next batch. Clearing the field lets the next reading schedule a fresh
        // timer.
        if (m_averaging_timer != null) {
            m_averaging_timer.cancel();
        }
        m_averaging_timer = null;
        calculatingAverage = false;
    }

    private synchronized void saveLightValue(float lightValue) {
        // Readings that arrive while an average is being computed wait until it has finished.
        if (!calculatingAverage) {
            if (m_light_values == null) {
                m_light_values = new ArrayList<>();
            }
            m_light_values.add(lightValue);
            if (m_light_values.size() >= 5) {
                calculateAverage();
            } else {
                /** If we don't have five reads yet, set a timer */
                if (m_averaging_timer == null) {
                    m_averaging_timer = new Timer();
                    m_averaging_timer.schedule(new AveragingTimerTask(), 2000);
                }
            }
        }
    }

    public interface AmbientLightListenerInterface {
        public void onNightModeChanged(boolean nightMode);
    }

    private class AveragingTimerTask extends TimerTask {
        @Override
        public void run() {
            calculateAverage();
        }
    }
}
