/*
 * Answers whether the device has a gyroscope. The answer is decided once, in the constructor, from
 * whether SensorManager lists any gyroscope sensor, so later changes are not seen.
 */
package com.pelnotec.MergeVR;

import android.hardware.Sensor;
import android.hardware.SensorManager;

public class HardwareChecker implements SensorChecker {
    boolean gyroscopeIsAvailable = false;

    public HardwareChecker(SensorManager sensorManager){
        if(sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size()>0){
            gyroscopeIsAvailable = true;
        }
    }

    @Override
    public boolean IsGyroscopeAvailable(){
        return gyroscopeIsAvailable;
    }

}
