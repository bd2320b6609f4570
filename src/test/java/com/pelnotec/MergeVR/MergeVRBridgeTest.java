/*
 * Tests MergeVRBridge's head-tracking, init and app-identity calls with a PhoneGyroscope. Each
 * test gets a fresh activity registered through setContext. startWithGyroscope and turn then drive
 * Head with timed samples, and the expected orientations are quaternions x, y, z, w after one
 * second of turning.
 */
package com.pelnotec.MergeVR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MergeVRBridgeTest {

    private static final float QUARTER_TURN_PER_SECOND = (float) (Math.PI / 2);
    /**
     * sin 45° and cos 45°, the quaternion parts of a quarter turn.
     */
    private static final float HALF_SQRT2 = (float) Math.sqrt(0.5);

    private Activity activity;
    private SensorManager sensorManager;
    private PhoneGyroscope gyroscope;
    private long time;

    @Before
    public void setUp() {
        // The bridge's statics outlive a test: start each with tracking stopped.
        MergeVRBridge.mergeVRExit();
        activity = Robolectric.buildActivity(MergeActivity.class).setup().get();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        MergeVRBridge.setContext(activity);
    }

    private void startWithGyroscope() {
        // Added before mergeVRInit, so a gyroscope is already there for Head to register for when
        // tracking starts.
        gyroscope = new PhoneGyroscope(activity);
        MergeVRBridge.mergeVRInit();
        // Head ignores the first sample after tracking starts and uses it only as the timestamp
        // baseline for turn.
        gyroscope.send(time, 0, 0, 0);
    }

    // Turns for one second in 100 samples of 10 ms at the given angular velocity (rad/s).
    private void turn(float x, float y, float z) {
        for (int i = 0; i < 100; i++) {
            // 100 × 10 ms = 1 s, so π/2 rad/s makes a quarter turn.
            time += 10_000_000L;
            gyroscope.send(time, x, y, z);
        }
    }

    @Test
    public void initStartsTheScanWhereBluetoothIsOnAndHeadTracking() {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertEquals(0, MergeVRBridge.mergeVRInit());
        // With Bluetooth off, init still returns 0 and starts head tracking, but starts no LE
        // scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(1, shadowOf(sensorManager).getListeners().size());

        shadowOf(adapter).setEnabled(true);
        assertEquals(0, MergeVRBridge.mergeVRInit());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void orientationTurnsAboutZInUnitySpace() {
        startWithGyroscope();
        turn(0, 0, QUARTER_TURN_PER_SECOND);
        assertArrayEquals(new float[]{0, 0, HALF_SQRT2, HALF_SQRT2}, MergeVRBridge.mergeVRGetOrientation(activity), 1e-3f);
    }

    @Test
    public void orientationTurnsAboutXMirroredInUnitySpace() {
        startWithGyroscope();
        turn(QUARTER_TURN_PER_SECOND, 0, 0);
        // The same turn about x comes back with its x part negated.
        assertArrayEquals(new float[]{-HALF_SQRT2, 0, 0, HALF_SQRT2}, MergeVRBridge.mergeVRGetOrientation(activity), 1e-3f);
    }

    @Test
    public void noiseFilterIgnoresSamplesSlowerThanItsAmount() {
        startWithGyroscope();
        MergeVRBridge.setNoiseFilter(QUARTER_TURN_PER_SECOND);
        // 0.99·π/2 is below the filter, so every sample is dropped and the orientation stays the
        // identity; at exactly π/2 the speed is not below it and the turn counts.
        turn(0, 0, QUARTER_TURN_PER_SECOND * 0.99f);
        assertArrayEquals(new float[]{0, 0, 0, 1}, MergeVRBridge.mergeVRGetOrientation(activity), 1e-6f);
        turn(0, 0, QUARTER_TURN_PER_SECOND);
        assertArrayEquals(new float[]{0, 0, HALF_SQRT2, HALF_SQRT2}, MergeVRBridge.mergeVRGetOrientation(activity), 1e-3f);
    }

    @Test
    public void exitStopsTrackingAndInitStartsItAgain() {
        startWithGyroscope();
        turn(0, 0, QUARTER_TURN_PER_SECOND);
        assertEquals(0, MergeVRBridge.mergeVRExit());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        MergeVRBridge.mergeVRInit();
        // Restarted tracking has no baseline, so this sample sets one; the expected result holds
        // only the x turn, without the earlier z turn.
        gyroscope.send(time, 0, 0, 0);
        turn(QUARTER_TURN_PER_SECOND, 0, 0);
        assertArrayEquals(new float[]{-HALF_SQRT2, 0, 0, HALF_SQRT2}, MergeVRBridge.mergeVRGetOrientation(activity), 1e-3f);
    }

    @Test
    public void identifiesTheApp() {
        assertEquals("com.wellevex.goosebumps", MergeVRBridge.mergeGetBundleIdentifer());
        assertEquals(101, MergeVRBridge.getMyInt());
        assertSame(activity.getApplicationContext(), MyApplication.getContext());
    }

    @Test
    public void hardwareCheckerFindsTheGyroscope() {
        // There is no gyroscope until a PhoneGyroscope adds one to this same SensorManager.
        assertFalse(new HardwareChecker(sensorManager).IsGyroscopeAvailable());
        new PhoneGyroscope(activity);
        assertTrue(new HardwareChecker(sensorManager).IsGyroscopeAvailable());
    }
}
