package com.pelnotec.MergeVR.Viper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

/**
 * Tracks the phone's orientation by integrating its gyroscope's angular velocity over the time
 * between samples.
 */
public class Head implements SensorEventListener {

    /**
     * Samples with an angular speed (rad/s) under this are ignored; 0 until set.
     */
    public float noiseFilter;

    private final SensorManager mSensorManager;
    // The phone's rotation, column-major.
    private final float[] mRotation = new float[16];
    private final float[] mDelta = new float[16];
    private final float[] mProduct = new float[16];
    // Timestamp (ns) of the previous sample, -1 before the first one.
    private long mLastTimestamp = -1;

    private Head(SensorManager sensorManager) {
        mSensorManager = sensorManager;
        MatrixUtil.setIdentityM(mRotation);
    }

    public static Head createFromContext(Context context) {
        return new Head((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    public void startTracking() {
        mLastTimestamp = -1;
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopTracking() {
        mSensorManager.unregisterListener(this);
    }

    /**
     * Writes the head-view matrix at offset: the inverse of the phone's rotation, column-major.
     */
    public synchronized void getRotation(float[] m, int offset) {
        Matrix.transposeM(m, offset, mRotation, 0);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        long previous = mLastTimestamp;
        mLastTimestamp = event.timestamp;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float speed = (float) Math.sqrt(x * x + y * y + z * z);
        if (previous < 0 || speed == 0 || speed < noiseFilter) {
            return;
        }
        float angle = speed * (event.timestamp - previous) * 1e-9f;
        Matrix.setRotateM(mDelta, 0, (float) Math.toDegrees(angle), x, y, z);
        Matrix.multiplyMM(mProduct, 0, mRotation, 0, mDelta, 0);
        System.arraycopy(mProduct, 0, mRotation, 0, 16);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
