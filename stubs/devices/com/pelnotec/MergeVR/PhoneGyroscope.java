/*
 * Stand-in for the phone's gyroscope, which Robolectric's host lacks: it adds a gyroscope to the
 * context's SensorManager and sends the angular-velocity samples (rad/s) that its caller gives,
 * with the caller's timestamps (ns).
 */
package com.pelnotec.MergeVR;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class PhoneGyroscope {

    private final SensorManager sensorManager;
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

    public PhoneGyroscope(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(sensor);
    }

    public void send(long timestampNs, float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(timestampNs).build());
    }
}
