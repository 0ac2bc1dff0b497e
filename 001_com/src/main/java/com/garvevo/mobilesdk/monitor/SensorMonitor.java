/*
 * Shares one SensorManager callback between accelerometer and magnetic-field readings and sends
 * every event to all registered listeners. Each sensor is registered with the manager at most
 * once, using the sampling period of the first request. Both sensors are unregistered together
 * when the last listener leaves. Listeners are not tied to a sensor: once both sensors run, each
 * listener receives events from both, so callers may need to check the event's sensor type.
 * stopMonitors ends both sensors and blocks further registration.
 */
package com.garvevo.mobilesdk.monitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garvevo.mobilesdk.log.LogUtil;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SensorMonitor {
    private static final LogUtil LOGGER = LogUtil.getInstance(SensorMonitor.class);
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;

    /**
     * One listener set serves both sensor kinds; copy-on-write, so dispatch can iterate while
     * listeners are added or removed.
     */
    private Set<SensorEventListener> listeners = new CopyOnWriteArraySet<>();

    private boolean isDestroyed = false;
    private boolean isAccMonitorStarted = false;
    private boolean isMagneticMonitorStarted = false;

    /**
     * The only callback given to the SensorManager; it forwards each event and each accuracy
     * change to every listener in the set.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            for (SensorEventListener listener : listeners) {
                listener.onSensorChanged(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            for (SensorEventListener listener : listeners) {
                listener.onAccuracyChanged(sensor, accuracy);
            }
        }
    };

    SensorMonitor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    private void startAccelerometerMonitor(int samplingPeriod) {
        // A non-null sensor means it is already registered, so later calls with another sampling
        // period are ignored. For example, a request with SENSOR_DELAY_NORMAL followed by one with
        // SENSOR_DELAY_FASTEST keeps the normal rate.
        if (accelerometerSensor == null) {

            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // On a device without an accelerometer nothing is registered, and the listener stays
            // in the set, receiving only magnetic events if those are running.
            if (sensorList.size() > 0) {
                accelerometerSensor = sensorList.get(0);
                sensorManager.registerListener(sensorEventListener, accelerometerSensor, samplingPeriod);
                isAccMonitorStarted = true;
                LOGGER.d("SensorMonitor Accelerometer monitoring started.");
            }
        }
    }

    private void startMagneticFieldMonitor(int samplingPeriod) {
        if (magneticSensor == null) {
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            if (sensorList.size() > 0) {
                magneticSensor = sensorList.get(0);
                sensorManager.registerListener(sensorEventListener, magneticSensor, samplingPeriod);
                isMagneticMonitorStarted = true;
                LOGGER.d("SensorMonitor Magnetic field monitoring started.");
            }
        }
    }

    private void stopAccelerometerMonitor() {
        if (isAccMonitorStarted) {
            sensorManager.unregisterListener(sensorEventListener, accelerometerSensor);
            // Clearing the sensor lets a later registration start it again after listener removal
            // has stopped it.
            accelerometerSensor = null;
            isAccMonitorStarted = false;
            LOGGER.d("SensorMonitor Accelerometer monitoring stopped.");
        }
    }

    private void stopMagneticFieldMonitor() {
        if (isMagneticMonitorStarted) {
            sensorManager.unregisterListener(sensorEventListener, magneticSensor);
            magneticSensor = null;
            isMagneticMonitorStarted = false;
            LOGGER.d("SensorMonitor Magnetic field monitoring stopped.");
        }
    }

    public void registerAccelerometerListener(SensorEventListener sensorEventListener, int samplingPeriod) {
        if (!isDestroyed) {
            try {
                // The listener is added before the sensor starts, so it is already present for the
                // first event.
                listeners.add(sensorEventListener);
                startAccelerometerMonitor(samplingPeriod);
            } catch (Exception ex) {
                LOGGER.e("Exception in SensorMonitor.", ex);
            }
        }
    }

    public void registerMagneticFieldListener(SensorEventListener sensorEventListener, int samplingPeriod) {
        if (!isDestroyed) {
            try {
                listeners.add(sensorEventListener);
                startMagneticFieldMonitor(samplingPeriod);
            } catch (Exception ex) {
                LOGGER.e("Exception in SensorMonitor.", ex);
            }
        }
    }

    public void removeAcclerometerListener(SensorEventListener sensorEventListener) {
        try {
            listeners.remove(sensorEventListener);
            // Sensors stop only when no listener of either kind remains. Removing one
            // accelerometer listener while a magnetic listener exists keeps both sensors running.
            if (listeners.isEmpty()) {
                stopAccelerometerMonitor();
                stopMagneticFieldMonitor();
            }
        } catch (Exception ex) {
            LOGGER.e("Exception in SensorMonitor.", ex);
        }
    }

    public void removeMagneticFieldListener(SensorEventListener sensorEventListener) {
        try {
            listeners.remove(sensorEventListener);
            if (listeners.isEmpty()) {
                stopMagneticFieldMonitor();
                stopAccelerometerMonitor();
            }
        } catch (Exception ex) {
            LOGGER.e("Exception in SensorMonitor.", ex);
        }
    }

    public void stopMonitors() {
        // Runs only once; afterwards register calls are ignored, while the listener set is left as
        // it was.
        if (!isDestroyed) {
            isDestroyed = true;
            stopAccelerometerMonitor();
            stopMagneticFieldMonitor();
        }
    }

}
