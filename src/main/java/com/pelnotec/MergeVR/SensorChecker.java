/*
 * Declares a single query: whether the device has a gyroscope.
 */
package com.pelnotec.MergeVR;

public interface SensorChecker {

    boolean IsGyroscopeAvailable();

}
