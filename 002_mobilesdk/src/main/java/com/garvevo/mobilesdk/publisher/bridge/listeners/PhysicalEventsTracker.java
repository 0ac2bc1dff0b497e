/*
 * Turns raw accelerometer and magnetic field readings into three kinds of callbacks: heading, tilt
 * angles and shake gestures. Each startTracking method stores its listener and registers the
 * sensors it needs with the SensorMonitor. Each stop method clears its listener and removes a
 * sensor only once no remaining listener needs it. Readings arrive in onSensorChanged, which keeps
 * the latest vector from each sensor, derives orientation through SensorManager's rotation matrix
 * and runs shake detection on accelerometer events. The listener fields, the last readings and the
 * last orientation are shared between the control methods and the sensor callback.
 */
package com.garvevo.mobilesdk.publisher.bridge.listeners;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.SensorMonitor;

/**
 * Tracks tilt, shake and heading of the device using the accelerometer and magnetic field sensors.
 */
public class PhysicalEventsTracker implements SensorEventListener {

  private static final SDKLogger LOGGER = SDKLogger.getInstance(PhysicalEventsTracker.class);

  /************
   * TILT *
   ************/

  private float[] mMagVals;
  /**
   * Latest accelerometer vector; it starts at zeros so the first shake comparison has a previous
   * vector, and since mLastTime starts at 0 the first elapsed time is huge, which keeps that first
   * speed near zero.
   */
  private float[] mAccVals = new float[] { 0f, 0f, 0f };
  /**
   * Set when a reading from that sensor arrives and cleared once both have been used, so heading
   * is derived only after each sensor has delivered a fresh value.
   */
  private boolean bMagReady;
  private boolean bAccReady;
  private float[] mLastAccVals = new float[] { 0f, 0f, 0f };
  /**
   * Azimuth, pitch and roll from the last computation; the -1 entries are what getHeading returns
   * before any orientation has been derived.
   */
  private float[] mActualOrientation = new float[] { -1f, -1f, -1f };

  private volatile OnTiltChangedListener tiltChangedListener;

  /***********
   * SHAKE *
   ***********/

  private static final int FORCE_THRESHOLD = 1000;
  /**
   * Times are in milliseconds: readings are sampled at most every TIME_THRESHOLD, the count
   * restarts once more than SHAKE_TIMEOUT has passed since the last strong reading, SHAKE_COUNT
   * strong readings make a shake, and shakes are reported at most once per SHAKE_DURATION.
   */
  private static final int TIME_THRESHOLD = 100;
  private static final int SHAKE_TIMEOUT = 500;
  private static final int SHAKE_DURATION = 2000;
  private static final int SHAKE_COUNT = 2;

  private long mLastForce = 0;
  private long mLastTime;
  private int mShakeCount;
  private long mLastShake;

  private volatile OnShakeChangedListener shakeChangedListener;

  /******************
   * COMMON - SEQUENCE *
   *****************/

  String mKey;

  /******************
   * COMMON FIELDS *
   *****************/

  private int mSensorDelay = SensorManager.SENSOR_DELAY_NORMAL;

  /************
   * HEADING
   ************/

  private volatile OnHeadingChangedListener headingChangedListener;

  /*
   * Used to skip the sensor listener code when there are no listeners
   */
  private boolean hasListeners() {
    // All three fields are volatile, so a listener cleared by a stop method is seen by
    // onSensorChanged on its next event.
    return tiltChangedListener != null || shakeChangedListener != null || headingChangedListener != null;
  }

  private SensorMonitor sensorMonitor;

  public PhysicalEventsTracker(final Context ctx, final SensorMonitor sensorMonitor) {
    this.sensorMonitor = sensorMonitor;
  }

  /**
   * SENSOR DELAY
   */
  public void setSensorDelay(final int delay) {
    // The delay is stored before re-registering so the register helpers pass it on; with no
    // listener set, the value only applies at the next registration, and the magnetic sensor is
    // re-registered only when heading or tilt needs it.
    mSensorDelay = delay;
    if (hasListeners()) {
      try {
        sensorMonitor.removeAcclerometerListener(this);
        sensorMonitor.removeMagneticFieldListener(this);
      } catch (Exception e) {
        LOGGER.e("Failed to deregister sensors.", e);
      }
      registerAccelerometerSensor();
      if (headingChangedListener != null || tiltChangedListener != null) {
        registerMagneticSesnor();
      }
    }

  }

  /***********
   * Listeners
   ***********/

  /**
   * TILT
   */

  public void startTrackingTilt(final OnTiltChangedListener onTiltChangedListener) {
    // The listener is stored first so that setSensorDelay sees an active listener and re-registers
    // both sensors at the normal delay.
    tiltChangedListener = onTiltChangedListener;
    registerAccelerometerSensor();
    registerMagneticSesnor();
    setSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);
  }

  public void stopTrackingTilt() {
    tiltChangedListener = null;
    deregisterAccelerometerSensor();
    deregisterMagneticSensor();
  }

  /**
   * SHAKE
   */

  public void startTrackingShake(final OnShakeChangedListener onShakeChangedListener) {
    // Because the shake listener is already stored, setSensorDelay re-registers at the game delay,
    // and the accelerometer is registered again afterwards.
    shakeChangedListener = onShakeChangedListener;
    setSensorDelay(SensorManager.SENSOR_DELAY_GAME);
    registerAccelerometerSensor();
  }

  public void stopTrackingShake() {
    shakeChangedListener = null;
    // The listener is cleared before the delay change, so any remaining listeners are
    // re-registered at the normal delay; the accelerometer stays if heading or tilt still use it.
    setSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);
    deregisterAccelerometerSensor();
  }

  /**
   * HEADING
   */

  public void startTrackingHeading(final OnHeadingChangedListener onHeadingChangedListener) {
    headingChangedListener = onHeadingChangedListener;

    registerMagneticSesnor();
    registerAccelerometerSensor();

    setSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);
  }

  public void stopTrackingHeading() {
    headingChangedListener = null;

    deregisterMagneticSensor();
    deregisterAccelerometerSensor();
  }

  /***********
   * SENSORS
   ***********/

  /**
   * MAGNETIC SENSOR REGISTER / UNREGISTER
   */
  private void registerMagneticSesnor() {
    try {
      sensorMonitor.registerMagneticFieldListener(this, mSensorDelay);
    } catch (Exception e) {
      LOGGER.e("Failed to register magnetic sensor.", e);
    }
  }

  private void deregisterMagneticSensor() {
    try {
      // The magnetic sensor serves heading and tilt, so stopping heading during tilt tracking
      // keeps it registered.
      if (headingChangedListener == null && tiltChangedListener == null) {
        sensorMonitor.removeMagneticFieldListener(this);
      }
    } catch (Exception e) {
      LOGGER.e("Failed to deregister magnetic sensor.", e);
    }
  }

  /**
   * ACCELEROMETER
   */

  private void registerAccelerometerSensor() {
    try {
      sensorMonitor.registerAccelerometerListener(this, mSensorDelay);
    } catch (Exception e) {
      LOGGER.e("Failed to register accelerometer sensor.", e);
    }
  }

  private void deregisterAccelerometerSensor() {
    try {
      // The accelerometer is removed only after all three listeners are cleared, because each of
      // them reads it.
      if (headingChangedListener == null && tiltChangedListener == null && shakeChangedListener == null) {
        sensorMonitor.removeAcclerometerListener(this);
      }
    } catch (Exception e) {
      LOGGER.e("Failed to deregister accelerometer sensor.", e);
    }
  }

  /**********************
   * SENSOR EVENT LISTENER
   **********************/

  /**
   * Called when the accuracy of the registered sensor has changed.
   *
   */
  public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
  }

  /**
   * Called when the value of the registered sensor has changed.
   *
   */
  public void onSensorChanged(final SensorEvent event) {
    // With no listener, readings are dropped without updating the stored vectors or the shake
    // state.
    if (!hasListeners()) {
      return;
    }

    float[] R = null;
    float[] I = null;
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        // The previous vector is kept before a fresh copy replaces it, so the shake check compares
        // this event with the one just before it.
        mLastAccVals = mAccVals;
        mAccVals = event.values.clone();
        bAccReady = true;
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        mMagVals = event.values.clone();
        bMagReady = true;
        break;
    }

    // update orientation once both sensors have delivered new values
    if (mMagVals != null && mAccVals != null && (bAccReady && bMagReady)) {
      bAccReady = false;
      bMagReady = false;

      R = new float[9];
      I = new float[9];

      SensorManager.getRotationMatrix(R, I, mAccVals, mMagVals);

      mActualOrientation = new float[3];
      SensorManager.getOrientation(R, mActualOrientation);

      // azimuth
      if (headingChangedListener != null) {
        headingChangedListener.onHeadingChange(mActualOrientation[0]);
      }
    }

    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

      // Example: if the component sums changed by 15 between readings 120 ms apart, speed is 15 /
      // 120 * 10000 = 1250, above 1000, so the count rises; a second such reading within 500 ms,
      // more than 2000 ms after the last shake, fires onShake and resets the count.
      final long now = System.currentTimeMillis();

      if ((now - mLastForce) > SHAKE_TIMEOUT) {
        mShakeCount = 0;
      }

      if ((now - mLastTime) > TIME_THRESHOLD) {
        final long diff = now - mLastTime;
        final float speed = Math.abs(mAccVals[0] + mAccVals[1] + mAccVals[2] - mLastAccVals[0] - mLastAccVals[1] -
            mLastAccVals[2]) / diff * 10000;
        if (speed > FORCE_THRESHOLD) {
          if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
            mLastShake = now;
            mShakeCount = 0;
            LOGGER.d("call onShake");
            if (shakeChangedListener != null) {
              shakeChangedListener.onShake();
            }
          }
          // Recorded for every strong reading, even one that does not complete a shake, so the
          // SHAKE_TIMEOUT window moves with them.
          mLastForce = now;
        }
        // mLastTime advances only on sampled readings, so readings within TIME_THRESHOLD of it
        // skip both shake and tilt handling.
        mLastTime = now;

        // use accelerometers data for "tilt" event
        if (tiltChangedListener != null && mAccVals != null && mMagVals != null) {
          // Tilt uses the latest magnetic vector without waiting for the ready flags, and runs at
          // most once per TIME_THRESHOLD.
          R = new float[9];
          I = new float[9];
          SensorManager.getRotationMatrix(R, I, mAccVals, mMagVals);

          mActualOrientation = new float[3];
          SensorManager.getOrientation(R, mActualOrientation);

          // getOrientation fills azimuth, pitch and roll in that order, so the elements are
          // reordered to match the onTilt parameters.
          tiltChangedListener.onTilt(mActualOrientation[1], mActualOrientation[2], mActualOrientation[0]);
        }
      }

    }
  }

  public float getHeading() {
    return mActualOrientation[0];
  }

  public void stopAllListeners() {
    headingChangedListener = null;
    shakeChangedListener = null;
    tiltChangedListener = null;
    // The listeners are cleared first so both deregister helpers find no user and remove their
    // sensors.
    deregisterSensorListeners();
  }

  private void deregisterSensorListeners() {
    deregisterAccelerometerSensor();
    deregisterMagneticSensor();
  }

  /***********************
   * JS LISTENERS INTERFACES
   ***********************/

  /**
   * TILT
   */
  public interface OnTiltChangedListener {

    /**
     * Called when tilt value has changed.
     * 
     * @param pitch
     *            - a tilt value of device in the front-to-back direction (Y axis)
     * @param roll
     *            - a tilt in the left-to-right direction (X axis) when the device is oriented to
     *            its side for viewing in landscape mode
     * @param azimuth
     *            - a compass heading of device where north is 0
     */
    void onTilt(float pitch, float roll, float azimuth);
  }

  /**
   * SHAKE
   */
  public interface OnShakeChangedListener {
    void onShake();
  }

  /**
   * HEADING
   */
  public interface OnHeadingChangedListener {
    void onHeadingChange(float degrees);
  }

}
