package com.garvevo.mobilesdk.publisher.bridge.listeners;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.SensorMonitor;

/**
 * Tracks sensor events.
 */
public class PhysicalEventsTracker implements SensorEventListener {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(PhysicalEventsTracker.class);

    String mKey;

    // Shake Sensitivity = Force, Shake Timeout = Pause between shakes,
    // Shake Duration = Length of a Shake, Shake Count = How many shakes before
    // it counts
    private static final int FORCE_THRESHOLD = 1000;
    /**
     * Milliseconds: the minimum gap between accelerometer samples that are evaluated for shake and
     * tilt.
     */
    private static final int TIME_THRESHOLD = 100;
    /**
     * Milliseconds without a strong sample after which a partial shake count is reset.
     */
    private static final int SHAKE_TIMEOUT = 500;
    /**
     * Milliseconds that must pass between two reported shakes.
     */
    private static final int SHAKE_DURATION = 2000;
    /**
     * Number of strong samples, each within SHAKE_TIMEOUT of the previous one, needed for one
     * shake.
     */
    private static final int SHAKE_COUNT = 2;

    private SensorMonitor sensorMonitor;

    private int mSensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
    private long mLastForce;
    private int mShakeCount;
    private long mLastTime;
    private long mLastShake;

    private float[] mMagVals;
    private float[] mAccVals = new float[] { 0, 0, 0 };
    private boolean bMagReady;
    private boolean bAccReady;
    private float[] mLastAccVals = new float[] { 0, 0, 0 };
    /**
     * getHeading returns -1 until the first orientation has been computed.
     */
    private float[] mActualOrientation = new float[] { -1, -1, -1 };

    private volatile OnTiltChangedListener tiltChangedListener;
    private volatile OnShakeChangedListener shakeChangedListener;
    private volatile OnHeadingChangedListener headingChangedListener;

    private boolean hasListeners() {
        return tiltChangedListener != null || shakeChangedListener != null || headingChangedListener != null;
    }

    public PhysicalEventsTracker(final Context ctx, final SensorMonitor sensorMonitor) {
        super();

        this.sensorMonitor = sensorMonitor;
    }

    /**
     * While a listener is set, the sensors it needs are registered again with the new delay.
     */
    public void setSensorDelay(final int delay) {
        mSensorDelay = delay;

        if (this.hasListeners()) {
            // Removing the last listener stops both sensors, so both are registered again.
            this.sensorMonitor.removeAcclerometerListener(this);
            registerAccelerometerSensor();
            if (this.headingChangedListener != null || this.tiltChangedListener != null) {
                registerMagneticSesnor();
            }
        }
    }

    /**
     * Start listening for tilt events.
     * 
     * @param onTiltChangedListener
     *            Tilt listener callback
     */
    public void startTrackingTilt(final OnTiltChangedListener onTiltChangedListener) {
        this.tiltChangedListener = onTiltChangedListener;

        registerAccelerometerSensor();
        registerMagneticSesnor();

        // The accelerometer and magnetic sensor are registered again here with the normal delay.
        setSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Stop listening for tilt events.
     */
    public void stopTrackingTilt() {
        this.tiltChangedListener = null;

        deregisterAccelerometerSensor();
        deregisterMagneticSensor();
    }

    /**
     * Start listening for shake events. Default sensor event rate is
     * android.hardware.SensorManager.SENSOR_DELAY_GAME
     * 
     * @param onShakeChangedListener
     *            Shake listener callback
     */
    public void startTrackingShake(final OnShakeChangedListener onShakeChangedListener) {
        this.shakeChangedListener = onShakeChangedListener;

        // The delay is set before registering so the accelerometer is requested at
        // SENSOR_DELAY_GAME.
        setSensorDelay(android.hardware.SensorManager.SENSOR_DELAY_GAME);

        registerAccelerometerSensor();
    }

    /**
     * Stop listening for shake events.
     */
    public void stopTrackingShake() {
        this.shakeChangedListener = null;

        setSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);

        deregisterAccelerometerSensor();
    }

    /**
     * Start listening for heading events.
     * 
     * @param onHeadingChangedListener
     *            Heading listener callback
     */
    public void startTrackingHeading(final OnHeadingChangedListener onHeadingChangedListener) {
        this.headingChangedListener = onHeadingChangedListener;

        registerMagneticSesnor();
        registerAccelerometerSensor();

        setSensorDelay(SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Stop listening to heading events.
     */
    public void stopTrackingHeading() {
        this.headingChangedListener = null;

        deregisterMagneticSensor();
        deregisterAccelerometerSensor();
    }

    private void registerMagneticSesnor() {
        try {
            this.sensorMonitor.registerMagneticFieldListener(this, this.mSensorDelay);
        } catch (Exception e) {
            LOGGER.e("Failed to register magnetic sensor.", e);
        }
    }

    private void deregisterMagneticSensor() {
        try {
            // The magnetic sensor is shared by heading and tilt, so it stays while either is still
            // tracked.
            if (this.headingChangedListener == null && this.tiltChangedListener == null) {
                this.sensorMonitor.removeMagneticFieldListener(this);
            }
        } catch (Exception e) {
            LOGGER.e("Failed to deregister magnetic sensor.", e);
        }
    }

    private void registerAccelerometerSensor() {
        try {
            this.sensorMonitor.registerAccelerometerListener(this, this.mSensorDelay);
        } catch (Exception e) {
            LOGGER.e("Failed to register accelerometer sensor.", e);
        }
    }

    private void deregisterAccelerometerSensor() {
        try {
            // The accelerometer is shared by all three trackers and is removed only when none
            // remain.
            if (this.headingChangedListener == null && this.tiltChangedListener == null
                    && this.shakeChangedListener == null) {
                this.sensorMonitor.removeAcclerometerListener(this);
            }
        } catch (Exception e) {
            LOGGER.e("Failed to deregister accelerometer sensor.", e);
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // NOTHING
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Events delivered after every listener was cleared are ignored.
        if (!this.hasListeners()) {
            return;
        }

        // Record sensor vals
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // The previous sample is kept for the shake delta. The first sample is compared
            // against zeros.
            this.mLastAccVals = this.mAccVals;
            this.mAccVals = event.values.clone();
            this.bAccReady = true;
            break;

        case Sensor.TYPE_MAGNETIC_FIELD:
            this.mMagVals = event.values.clone();
            this.bMagReady = true;
            break;

        default:
            break;
        }

        // Return compass heading
        if (this.mMagVals != null && this.mAccVals != null && this.bAccReady && this.bMagReady) {
            this.bAccReady = false;
            this.bMagReady = false;

            final float[] R = new float[9];
            final float[] I = new float[9];
            SensorManager.getRotationMatrix(R, I, this.mAccVals, this.mMagVals);
            // A new array is assigned rather than filled in place, so getHeading never sees a
            // half-written result.
            this.mActualOrientation = new float[3];
            SensorManager.getOrientation(R, this.mActualOrientation);

            if (this.headingChangedListener != null) {
                this.headingChangedListener.onHeadingChange(this.mActualOrientation[0]);
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // Perform action if phone is shaked
            final long now = System.currentTimeMillis();

            // Strong samples more than SHAKE_TIMEOUT apart do not add up to a shake.
            if (now - this.mLastForce > SHAKE_TIMEOUT) {
                this.mShakeCount = 0;
            }

            if (now - this.mLastTime > TIME_THRESHOLD) {
                final long diff = now - this.mLastTime;
                // The delta is between the last two samples, but it is divided by the time since
                // the last evaluated sample. Example: an axis-sum change of 12 over 110 ms gives
                // 12 / 110 * 10000 ≈ 1091, which is above FORCE_THRESHOLD.
                final float speed = Math.abs(this.mAccVals[0] + this.mAccVals[1] + this.mAccVals[2] - this.mLastAccVals[0]
                        - this.mLastAccVals[1] - this.mLastAccVals[2])
                        / diff * 10000;
                if (speed > FORCE_THRESHOLD) {
                    // A shake is reported only after SHAKE_COUNT strong samples and at least
                    // SHAKE_DURATION ms since the last report. The count restarts after each
                    // report.
                    if (++this.mShakeCount >= SHAKE_COUNT && now - this.mLastShake > SHAKE_DURATION) {
                        this.mLastShake = now;
                        this.mShakeCount = 0;
                        LOGGER.d("call onShake");
                        if (this.shakeChangedListener != null) {
                            this.shakeChangedListener.onShake();
                        }
                    }
                    // Every strong sample renews the timeout window, including samples that did
                    // not trigger a report.
                    this.mLastForce = now;
                }
                // Tilt is therefore reported at most once per TIME_THRESHOLD. It uses the latest
                // magnetic values, and nothing is reported until a magnetic sample has arrived.
                this.mLastTime = now;

                // Perform action if phone is tilted
                if (this.tiltChangedListener != null) {
                    // only call if acc x magnetic are already gathered
                    if (this.mAccVals != null && this.mMagVals != null) {
                        final float[] R = new float[9];
                        final float[] I = new float[9];
                        SensorManager.getRotationMatrix(R, I, this.mAccVals, this.mMagVals);
                        this.mActualOrientation = new float[3];
                        SensorManager.getOrientation(R, this.mActualOrientation);

                        // 0 Azimuth, rotation around -z axis
                        // 1 Pitch, rotation around -x axis
                        // 2 Roll, rotation around y axis
                        this.tiltChangedListener.onTilt(this.mActualOrientation[1], this.mActualOrientation[2],
                                this.mActualOrientation[0]);
                    }
                }
            }

        }
    }

    /**
     * Returns the last calculated heading value.
     * 
     * @return The last calculated heading value.
     */
    public float getHeading() {
        // The azimuth from SensorManager.getOrientation, in radians.
        return this.mActualOrientation[0];
    }

    /**
     * Clears every listener first so both deregister helpers see no remaining users and remove
     * their sensors.
     */
    public void stopAllListeners() {
        this.shakeChangedListener = null;
        this.tiltChangedListener = null;
        this.headingChangedListener = null;

        deregisterSensorListeners();
    }

    private void deregisterSensorListeners() {
        deregisterAccelerometerSensor();
        deregisterMagneticSensor();
    }

    /**
     * Interface for tilt event listeners.
     */
    public interface OnTiltChangedListener {
        /**
         * Callback when the tilt has changed.
         * 
         * @param pitch
         *            Rotation around x-axis
         * @param roll
         *            Rotation around y-axis
         * @param heading
         *            Rotation around z-axis
         */
        void onTilt(final float pitch, final float roll, final float heading);
    }

    /**
     * Interface for shake event listeners.
     */
    public interface OnShakeChangedListener {
        /**
         * Callback when phone is shaked.
         */
        void onShake();
    }

    /**
     * Interface for heading event listeners.
     */
    public interface OnHeadingChangedListener {
        /**
         * Callback when the heading has changed.
         * 
         * @param heading
         *            new heading value
         */
        void onHeadingChange(float heading);
    }
}
