package com.garvevo.mobilesdk.mraid.listeners;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.monitor.SensorMonitor;

/**
 * This class implements the detection for the device shake, tracking of the heading via the digital compass and the
 * tilt of the device.
 * 
 * It listens to Sensor Events on the Platform. The detection is symplified to the needs of MRAID.
 */
public class PhysicalEventsTracker implements SensorEventListener {

    /**
     * Sensor callbacks read the listener fields, so those fields are volatile. A null listener
     * means that kind of tracking is off.
     */
    private static final LogUtil LOGGER = LogUtil.getInstance(PhysicalEventsTracker.class);

    private static final int FORCE_THRESHOLD = 1000;
    private static final int TIME_THRESHOLD = 100;
    private static final int SHAKE_TIMEOUT = 500;
    private static final int SHAKE_DURATION = 2000;
    private static final int SHAKE_COUNT = 2;

    String mKey;

    private SensorMonitor sensorMonitor;

    private int mSensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
    private long mLastForce;
    private int mShakeCount;
    private long mLastTime;
    private long mLastShake;
    private float[] mActualOrientation;
    private float[] mAccVals;
    private float[] mMagVals;
    private float[] mLastAccVals;
    private boolean bMagReady;
    private boolean bAccReady;

    private volatile OnTiltChangedListener tiltChangedListener;
    private volatile OnHeadingChangedListener headingChangedListener;
    private volatile OnShakeChangedListener shakeChangedListener;

    /**
     * Constructs a new instance
     * 
     * @param context
     *            the application context defined in the MRAID
     * @param sensorMonitor
     *            the sensor monitor
     */
    public PhysicalEventsTracker(Context context, SensorMonitor sensorMonitor) {
        // Zeros give the first shake comparison a defined previous reading. The -1 values are what
        // getHeading returns before both sensors have reported.
        mAccVals = new float[] { 0, 0, 0 };
        mLastAccVals = new float[] { 0, 0, 0 };
        mActualOrientation = new float[] { -1, -1, -1 };
        this.sensorMonitor = sensorMonitor;
    }

    /**
     * The accelerometer feeds heading, tilt and shake, so it is released only when none of the
     * three listeners remain.
     */
    private void deregisterAccelerometerSensor() {
        try {
            if (headingChangedListener == null && tiltChangedListener == null && shakeChangedListener == null) {
                sensorMonitor.removeAcclerometerListener(this);
            }
        } catch (Exception e) {
            LOGGER.e("Failed to deregister accelerometer sensor.", e);
        }
    }

    /**
     * The magnetic sensor feeds only heading and tilt. Shake tracking does not keep it registered.
     */
    private void deregisterMagneticSensor() {
        try {
            if (headingChangedListener == null && tiltChangedListener == null) {
                sensorMonitor.removeMagneticFieldListener(this);
            }
        } catch (Exception e) {
            LOGGER.e("Failed to deregister magnetic sensor.", e);
        }
    }

    private void deregisterSensorListeners() {
        deregisterAccelerometerSensor();
        deregisterMagneticSensor();
    }

    private boolean hasListeners() {
        return (tiltChangedListener != null || headingChangedListener != null || shakeChangedListener != null) ? true : false;
    }

    private void registerAccelerometerSensor() {
        try {
            sensorMonitor.registerAccelerometerListener(this, mSensorDelay);
        } catch (Exception e) {
            LOGGER.e("Failed to register accelerometer sensor.", e);
        }
    }

    private void registerMagneticSesnor() {
        try {
            sensorMonitor.registerMagneticFieldListener(this, mSensorDelay);
        } catch (Exception e) {
            LOGGER.e("Failed to register magnetic sensor.", e);
        }
    }

    /**
     * Azimuth from SensorManager.getOrientation, in radians, or -1 before the first orientation
     * fix.
     */
    public float getHeading() {
        return mActualOrientation[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are ignored entirely when no listener is set.
        if (hasListeners()) {

            // OnHeadingChangedListener
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // The previous accelerometer event is kept for the shake delta. The platform
                    // may reuse event.values, so it is cloned.
                    mLastAccVals = mAccVals;
                    mAccVals = event.values.clone();
                    bAccReady = true;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mMagVals = event.values.clone();
                    bMagReady = true;
                    break;
            }

            // A heading is computed only after a fresh reading from both sensors. Clearing the
            // flags means each new pair gives exactly one heading update.
            if (mMagVals != null && mAccVals != null && bAccReady && bMagReady) {
                bAccReady = false;
                bMagReady = false;

                float[] R = new float[9];
                float[] I = new float[9];
                SensorManager.getRotationMatrix(R, I, mAccVals, mMagVals);
                mActualOrientation = new float[3];
                SensorManager.getOrientation(R, mActualOrientation);
                if (headingChangedListener != null) {
                    headingChangedListener.onHeadingChange(mActualOrientation[0]);
                }
            }

            // OnShakeChangedListener
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                long currentTime = System.currentTimeMillis();
                // A strong movement counts toward a shake only if it follows the previous one
                // within 500 ms. Otherwise counting restarts.
                if (currentTime - mLastForce > SHAKE_TIMEOUT) {
                    mShakeCount = 0;
                }

                // The shake and tilt logic runs at most once per 100 ms, which also keeps diff
                // above zero. mLastTime starts at 0, so the first event has a huge diff and a
                // speed near zero.
                if (currentTime - mLastTime > TIME_THRESHOLD) {
                    long diff = (currentTime - mLastTime);
                    // Compares the summed axes with the previous event, not with the reading at
                    // mLastTime. For example, a change of 20 over 150 ms gives 20 / 150 * 10000 ≈
                    // 1333, above the 1000 threshold.
                    float speed = Math.abs(mAccVals[0] + mAccVals[1] + mAccVals[2] - mLastAccVals[0] - mLastAccVals[1] - mLastAccVals[2]) / diff * 10000;
                    if (speed > FORCE_THRESHOLD) {
                        // onShake needs at least two strong movements in a row and at least 2000
                        // ms since the last reported shake. The counter restarts after each
                        // report.
                        if ((++mShakeCount >= SHAKE_COUNT) && (currentTime - mLastShake > SHAKE_DURATION)) {
                            mLastShake = currentTime;
                            mShakeCount = 0;
                            LOGGER.d("call onShake");
                            if (shakeChangedListener != null) {
                                shakeChangedListener.onShake();
                            }
                        }
                        mLastForce = currentTime;
                    }
                    mLastTime = currentTime;

                    // OnTiltChangedListener
                    if (tiltChangedListener != null) {
                        // mMagVals stays null until the first magnetic event, so no tilt is
                        // reported before then.
                        if (mAccVals != null && mMagVals != null) {
                            float[] R = new float[9];
                            float[] I = new float[9];

                            SensorManager.getRotationMatrix(R, I, mAccVals, mMagVals);
                            mActualOrientation = new float[3];
                            SensorManager.getOrientation(R, mActualOrientation);

                            // The arguments are pitch, roll and azimuth, in that order. Tilt
                            // updates only at the throttled accelerometer rate, using the latest
                            // magnetic reading.
                            tiltChangedListener.onTilt(mActualOrientation[1], mActualOrientation[2], mActualOrientation[0]);
                        }
                    }
                }
            }
        }
    }

    /**
     * This method sets a delay for the sensoring process.
     * 
     * @param sensorDelay
     *            the delay used when registering the sensor listeners.
     */
    public void setSensorDelay(int sensorDelay) {
        mSensorDelay = sensorDelay;
        if (hasListeners()) {
            try {
                sensorMonitor.removeAcclerometerListener(this);
            } catch (Exception e) {
                LOGGER.e("Failed to deregister accelerometer sensor.", e);
            }
            // Removing the last listener stops both sensors, so both are registered again.
            registerAccelerometerSensor();
            if (headingChangedListener != null || tiltChangedListener != null) {
                registerMagneticSesnor();
            }
        }
    }

    public void startTrackingHeading(OnHeadingChangedListener headingChangedListener) {
        this.headingChangedListener = headingChangedListener;
        registerMagneticSesnor();
        registerAccelerometerSensor();
        setSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void startTrackingShake(OnShakeChangedListener shakeChangedListener) {
        this.shakeChangedListener = shakeChangedListener;
        setSensorDelay(SensorManager.SENSOR_DELAY_GAME);
        registerAccelerometerSensor();
    }

    public void startTrackingTilt(OnTiltChangedListener tiltChangedListener) {
        this.tiltChangedListener = tiltChangedListener;
        registerAccelerometerSensor();
        registerMagneticSesnor();
        setSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopAllListeners() {
        headingChangedListener = null;
        shakeChangedListener = null;
        tiltChangedListener = null;
        deregisterSensorListeners();
    }

    public void stopTrackingHeading() {
        headingChangedListener = null;
        deregisterMagneticSensor();
        deregisterAccelerometerSensor();
    }

    public void stopTrackingShake() {
        shakeChangedListener = null;
        setSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);
        deregisterAccelerometerSensor();
    }

    public void stopTrackingTilt() {
        tiltChangedListener = null;
        deregisterAccelerometerSensor();
        deregisterMagneticSensor();
    }

    /**
     * A callback interface that describes the essential method when the heading changes.
     */
    public static interface OnHeadingChangedListener {

        /**
         * This callback function is called if the digital compass capturing detects a new heading.
         * 
         * @param azimuth
         *            the captured heading as azimuth
         */
        public void onHeadingChange(float azimuth);
    }

    /**
     * A callback interface that describes the essential method when the device is shacken.
     */
    public static interface OnShakeChangedListener {

        /**
         * This callback function is called if the device shake capturing detects a shake.
         */
        public void onShake();
    }

    /**
     * A callback interface that describes the essential method when the tilt of the device changes.
     */
    public static interface OnTiltChangedListener {

        /**
         * This callback function is called if the device tilt capturing detects a new tilt.
         * 
         * @param x
         *            the captured tilt in x direction
         * @param y
         *            the captured tilt in y direction
         * @param z
         *            the captured tilt in z direction
         */
        public void onTilt(float x, float y, float z);
    }

}
