package de.valdario.viewneo.player.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import de.valdario.viewneo.player.models.cloud.Device;

/**
 * Reports an action when the accelerometer reading moves away from the first reading after set-up
 * (the initialisation) by more than the device's alarm sensibility allows. Sensibility 1 (or less)
 * needs a change of 10 m/s² on one axis, 10 (or more) a change of 1 m/s². Nothing is reported
 * while the alarm is disabled on the device.
 */
public class AccelerometerListener implements SensorEventListener {

    private static final int MIN_SENSIBILITY = 1;
    private static final int MAX_SENSIBILITY = 10;

    private EventListener mEventListener;
    private boolean mIsAlarmEnabled;
    private float mThreshold = MAX_SENSIBILITY + 1 - MIN_SENSIBILITY;
    private float[] mInitialValues;

    public void setUp(Device device) {
        mIsAlarmEnabled = device != null && device.isAlarmEnabled;
        if (device != null) {
            int sensibility = Math.max(MIN_SENSIBILITY, Math.min(MAX_SENSIBILITY, device.alarmSensibility));
            mThreshold = MAX_SENSIBILITY + 1 - sensibility;
        }
        resetInitialisation();
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * The next reading becomes the new initial position.
     */
    public void resetInitialisation() {
        mInitialValues = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!mIsAlarmEnabled || event.values == null || event.values.length < 3) {
            return;
        }

        if (mInitialValues == null) {
            mInitialValues = new float[]{event.values[0], event.values[1], event.values[2]};
            return;
        }

        for (int i = 0; i < 3; i++) {
            if (Math.abs(event.values[i] - mInitialValues[i]) > mThreshold) {
                if (mEventListener != null) {
                    mEventListener.onAction();
                }
                return;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not needed
    }

    public interface EventListener {
        void onAction();
    }
}
