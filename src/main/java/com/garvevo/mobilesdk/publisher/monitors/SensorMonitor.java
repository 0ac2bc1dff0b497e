/*
 * Registers one internal SensorEventListener for the first accelerometer and the first
 * magnetic-field sensor that the SensorManager lists. It relays every event from either sensor to
 * all listeners in a single set. Each register call adds its listener and starts its sensor if
 * that sensor is not already running. Each remove call stops both sensors once the set is empty.
 * stopMonitors stops both sensors and marks the monitor destroyed, after which register calls are
 * ignored.
 */
package com.garvevo.mobilesdk.publisher.monitors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SensorMonitor {

	private static final SDKLogger LOGGER = SDKLogger
			.getInstance(SensorMonitor.class);
	/**
	 * Both sensor kinds share this one set. A listener registered for the accelerometer therefore
	 * also receives magnetic-field events while that sensor runs.
	 */
	private Set<SensorEventListener> listeners = new CopyOnWriteArraySet<SensorEventListener>();
	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	private Sensor magneticSensor;
	private boolean isDestroyed = false;
	private boolean isAccMonitorStarted = false;
	private boolean isMagneticMonitorStarted = false;

	SensorMonitor(Context context) {
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	private synchronized void startAccelerometerMonitor(int refreshRate) {
		// A non-null sensor means it is already registered. Later calls then do nothing, and their
		// refreshRate is ignored until the sensor is stopped.
		if (accelerometerSensor == null) {
			List<Sensor> sensors = sensorManager
					.getSensorList(Sensor.TYPE_ACCELEROMETER);
			// If the device has no accelerometer, nothing is registered and the started flag stays
			// false, so the stop method does nothing.
			if (sensors.size() > 0) {
				accelerometerSensor = sensors.get(0);
				sensorManager.registerListener(sensorEventListener,
						accelerometerSensor, refreshRate);
				isAccMonitorStarted = true;
				LOGGER.d("SensorMonitor Accelerometer monitoring started.");
			}
		}
	}

	private synchronized void stopAccelerometerMonitor() {
		if (isAccMonitorStarted) {
			sensorManager.unregisterListener(sensorEventListener,
					accelerometerSensor);
			// Clearing the sensor lets a later start call look it up and register it again.
			accelerometerSensor = null;
			isAccMonitorStarted = false;
			LOGGER.d("SensorMonitor Accelerometer monitoring stopped.");
		}
	}

	private synchronized void startMagneticFieldMonitor(int refreshRate) {
		if (magneticSensor == null) {
			List<Sensor> sensors = sensorManager
					.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
			if (sensors.size() > 0) {
				magneticSensor = sensors.get(0);
				sensorManager.registerListener(sensorEventListener,
						magneticSensor, refreshRate);
				isMagneticMonitorStarted = true;
				LOGGER.d("SensorMonitor Magnetic field monitoring started.");
			}
		}
	}

	private synchronized void stopMagneticFieldMonitor() {
		if (isMagneticMonitorStarted) {
			sensorManager.unregisterListener(sensorEventListener,
					magneticSensor);
			magneticSensor = null;
			isMagneticMonitorStarted = false;
			LOGGER.d("SensorMonitor Magnetic field monitoring stopped.");
		}
	}

	public void registerAccelerometerListener(SensorEventListener l,
			int refreshRate) {
		if (!isDestroyed) {
			try {
				// The listener is added before the sensor starts. It stays in the set even when
				// the device has no accelerometer.
				listeners.add(l);
				startAccelerometerMonitor(refreshRate);
			} catch (IllegalStateException e) {
				// continue
				LOGGER.w("Exception in SensorMonitor.", e);
			} catch (Exception e) {
				LOGGER.w("Exception in SensorMonitor.", e);
			}
		}
	}

	public void removeAcclerometerListener(SensorEventListener l) {
		try {
			listeners.remove(l);
			// Sensors stop only when the set is empty. While any listener remains, both sensors
			// keep running, including the one the removed listener asked for.
			if (listeners.isEmpty()) {
				stopAccelerometerMonitor();
				stopMagneticFieldMonitor();
			}
		} catch (IllegalStateException e) {
			// continue
			LOGGER.w("Exception in SensorMonitor.", e);
		} catch (Exception e) {
			LOGGER.w("Exception in SensorMonitor.", e);
		}
	}

	public void registerMagneticFieldListener(SensorEventListener l,
			int refreshRate) {
		if (!isDestroyed) {
			try {
				listeners.add(l);
				startMagneticFieldMonitor(refreshRate);
			} catch (IllegalStateException e) {
				// continue
				LOGGER.w("Exception in SensorMonitor.", e);
			} catch (Exception e) {
				LOGGER.w("Exception in SensorMonitor.", e);
			}
		}
	}

	public void removeMagneticFieldListener(SensorEventListener l) {
		try {
			listeners.remove(l);
			if (listeners.isEmpty()) {
				stopMagneticFieldMonitor();
				stopAccelerometerMonitor();
			}
		} catch (IllegalStateException e) {
			// continue
			LOGGER.w("Exception in SensorMonitor.", e);
		} catch (Exception e) {
			LOGGER.w("Exception in SensorMonitor.", e);
		}
	}

	public synchronized void stopMonitors() {
		// The guard makes repeated calls do nothing. Unlike the remove methods, this leaves the
		// listeners in the set.
		if (!isDestroyed) {
			isDestroyed = true;
			stopAccelerometerMonitor();
			stopMagneticFieldMonitor();
		}
	}

	/**
	 * The SensorManager calls this for both registered sensors. Listeners can tell the source
	 * apart through the event's sensor.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			for (SensorEventListener l : listeners) {
				l.onSensorChanged(event);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			for (SensorEventListener l : listeners) {
				l.onAccuracyChanged(sensor, accuracy);
			}
		}
	};
}
