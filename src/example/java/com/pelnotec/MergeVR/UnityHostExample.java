/*
 * Plays a short game session against the plug-in on Robolectric, calling the static MergeVRBridge
 * entry points in the order a host would and printing each result. The activity is launched first
 * and handed to the bridge with setContext before mergeVRInit. PhoneGyroscope then feeds
 * head-tracking samples and GripController feeds controller packets, and orientation, controller
 * count and controller JSON are read back after each stage. Tracking is then stopped with
 * mergeVRExit and more samples are sent, and the run ends with the app identity calls and a URL
 * intent.
 */
package com.pelnotec.MergeVR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Does the Unity game's part, and no more, with the plug-in running under Robolectric:
 * mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static final float QUARTER_TURN_PER_SECOND = (float) (Math.PI / 2);

    @Test
    public void playTheGame() {
        // Sends Robolectric's log output to stdout, so log lines such as the one the final URL
        // intent produces appear among the printed results.
        ShadowLog.stream = System.out;

        // Android starts the app's launcher activity, as the manifest names it.
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MergeActivity> game = Robolectric.buildActivity(MergeActivity.class, launch).setup();
        Activity activity = game.get();
        PhoneGyroscope gyroscope = new PhoneGyroscope(activity);
        // The LE scan can only start with the adapter on; MergeVRBridgeTest finds no scan callback
        // when mergeVRInit runs with it off.
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

        MergeVRBridge.setContext(activity);
        System.out.println("mergeVRInit: " + MergeVRBridge.mergeVRInit());

        // 101 samples 10 ms apart: Head skips the first one because it has no earlier timestamp,
        // so 100 intervals make one second, and π/2 rad/s over one second is a quarter turn.
        for (int i = 0; i <= 100; i++) {
            gyroscope.send(i * 10_000_000L, 0, 0, QUARTER_TURN_PER_SECOND);
        }
        System.out.println("mergeVRGetOrientation after a quarter turn about z: "
                + Arrays.toString(MergeVRBridge.mergeVRGetOrientation(activity)));

        MergeVRBridge.setNoiseFilter(0.5f);
        for (int i = 101; i <= 200; i++) {
            // 0.2 rad/s is below the 0.5 filter, so Head drops every one of these samples; the
            // timestamps carry on from the last turn.
            gyroscope.send(i * 10_000_000L, 0.2f, 0, 0);
        }
        System.out.println("mergeVRGetOrientation after 0.2 rad/s under a noise filter of 0.5: "
                + Arrays.toString(MergeVRBridge.mergeVRGetOrientation(activity)));

        GripController left = new GripController("C0:FF:EE:00:00:01", "Grip Controller", "1.4.2", 87);
        GripController right = new GripController("C0:FF:EE:00:00:02", "Merge VR Controller", "1.5.0", 64);
        left.advertise(activity);
        right.advertise(activity);
        // Button field 0x0503 is the case ManagerBLETest decodes as Buttons 3 with charging and
        // calibrated set, and joystick X 3100 (the last field) reads as 1.0.
        left.send(16384, 0, 0, 0, 250, 0, -981, 0x0503, 2395, 3100);
        // Raw 11585 is about 16384·√0.5, so by ManagerBLETest's scaling W comes to about 0.707;
        // joystick Y 1690 reads as -1 and X 2500 falls in the dead zone.
        right.send(11585, 0, 11585, 0, 0, 12, 0, 0x0001, 1690, 2500);
        System.out.println("mergeVRGetControllerCount: " + MergeVRBridge.mergeVRGetControllerCount());
        System.out.println("mergeVRGetControllerData(0): " + MergeVRBridge.mergeVRGetControllerData(0));
        System.out.println("mergeVRGetControllerData(1): " + MergeVRBridge.mergeVRGetControllerData(1));
        // A clean disconnect removes this controller, so the right one moves down to index 0.
        left.disconnect(BluetoothGatt.GATT_SUCCESS);
        System.out.println("mergeVRGetControllerCount after one disconnects: " + MergeVRBridge.mergeVRGetControllerCount());
        System.out.println("mergeVRGetControllerData(0): " + MergeVRBridge.mergeVRGetControllerData(0));

        System.out.println("mergeVRExit: " + MergeVRBridge.mergeVRExit());
        for (int i = 201; i <= 300; i++) {
            gyroscope.send(i * 10_000_000L, QUARTER_TURN_PER_SECOND, 0, 0);
        }
        System.out.println("mergeVRGetOrientation after turning once tracking stopped (it starts anew): "
                + Arrays.toString(MergeVRBridge.mergeVRGetOrientation(activity)));
        for (int i = 301; i <= 401; i++) {
            gyroscope.send(i * 10_000_000L, QUARTER_TURN_PER_SECOND, 0, 0);
        }
        System.out.println("mergeVRGetOrientation after a quarter turn about x since: "
                + Arrays.toString(MergeVRBridge.mergeVRGetOrientation(activity)));

        System.out.println("mergeGetBundleIdentifer: " + MergeVRBridge.mergeGetBundleIdentifer());
        System.out.println("getMyInt: " + MergeVRBridge.getMyInt());
        System.out.println("IsGyroscopeAvailable: "
                + new HardwareChecker((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).IsGyroscopeAvailable());
        System.out.println("MyApplication.getContext: " + MyApplication.getContext());

        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("goosebumps://play?level=3")));
    }
}
