/*
 * Tests the Bluetooth LE side of the plug-in with GripController devices: which advertised names
 * get connected and set up, how connections made together or repeated advertising are handled,
 * that only controllers that have sent data are counted, what JSON each yields, that disconnects
 * remove a controller, and how raw packet fields are decoded. Most tests go through MergeVRBridge
 * after mergeVRInit. The decoding tests use decode, which drives a ManagerBLE of their own and
 * reads ControllerData fields directly.
 */
package com.pelnotec.MergeVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerBLETest {

    private static final String FIRST = "C0:FF:EE:00:00:01";
    private static final String SECOND = "C0:FF:EE:00:00:02";
    // Raw fields: quaternion W, X, Y, Z, acceleration X, Y, Z, buttons, joystick Y, X.
    private static final int[] AT_REST = {16384, 0, 0, 0, 0, 0, 0, 0, 2395, 2395};

    private Activity activity;
    private ManagerBLE manager;
    private GripController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MergeActivity.class).setup().get();
        // Turns the adapter on before any scan can be started; MergeVRBridgeTest shows mergeVRInit
        // starts none while it is off.
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        MergeVRBridge.setContext(activity);
    }

    private GripController advertise(String address, String name) {
        GripController controller = new GripController(address, name, "1.4.2", 87);
        controller.advertise(activity);
        return controller;
    }

    // A manager of the test's own with one controller connected, for the decoding rules.
    private ControllerData decode(int... fields) {
        // Built on the first call and kept, so every later decode in the same test sends through
        // the one connected controller and reads index 0.
        if (manager == null) {
            manager = new ManagerBLE(activity);
            manager.EnableBLE();
            controller = advertise(FIRST, "Grip Controller");
        }
        controller.send(fields);
        return manager.getControllerData(0);
    }

    @Test
    public void connectsAndSetsUpControllersByTheirNames() {
        MergeVRBridge.mergeVRInit();
        assertTrue(advertise(FIRST, "Grip Controller").send(AT_REST));
        assertTrue(advertise(SECOND, "Merge VR Controller").send(AT_REST));
        // Neither an unknown name nor a missing one may get notifications enabled, so send returns
        // false for both and the count stays at 2.
        assertFalse(advertise("C0:FF:EE:00:00:03", "Headphones").send(AT_REST));
        assertFalse(advertise("C0:FF:EE:00:00:04", null).send(AT_REST));
        assertEquals(2, MergeVRBridge.mergeVRGetControllerCount());
    }

    @Test
    public void controllersConnectingAtOnceEachFinishTheirOwnSetup() {
        MergeVRBridge.mergeVRInit();
        GripController first = new GripController(FIRST, "Grip Controller", "1.4.2", 87);
        // The first controller's connectGatt stays pending while the second connects fully; both
        // must still end up with notifications enabled, which send checks against each client's
        // own last written bytes.
        first.advertiseUnanswered(activity);
        GripController second = advertise(SECOND, "Merge VR Controller");
        first.connect();
        assertTrue(first.send(AT_REST));
        assertTrue(second.send(AT_REST));
    }

    @Test
    public void aControllerAdvertisingAgainKeepsItsOneClient() {
        MergeVRBridge.mergeVRInit();
        GripController controller = advertise(FIRST, "Grip Controller");
        // Advertising again while connected must not leave a second open GATT client.
        controller.advertise(activity);
        assertEquals(1, controller.openClients());
        assertTrue(controller.send(AT_REST));
    }

    @Test
    public void countsOnlyControllersThatSendData() {
        MergeVRBridge.mergeVRInit();
        GripController controller = advertise(FIRST, "Grip Controller");
        // A connected controller that has sent nothing is not counted, and index 0 then yields an
        // empty string instead of JSON.
        assertEquals(0, MergeVRBridge.mergeVRGetControllerCount());
        assertEquals("", MergeVRBridge.mergeVRGetControllerData(0));
        controller.send(AT_REST);
        assertEquals(1, MergeVRBridge.mergeVRGetControllerCount());
    }

    @Test
    public void controllerDataIsEachControllersOwnJson() throws Exception {
        MergeVRBridge.mergeVRInit();
        assertEquals("", MergeVRBridge.mergeVRGetControllerData(0));
        // Raw W 16384 reads as 1.0, acceleration 250 as 2.5, button field 0x0503 as Buttons 3 with
        // Calibrated true, and joystick X 3100 as 1.0.
        advertise(FIRST, "Grip Controller").send(16384, 0, 0, 0, 250, 0, 0, 0x0503, 2395, 3100);
        GripController second = new GripController(SECOND, "Merge VR Controller", "1.5.0", 64);
        second.advertise(activity);
        // Raw W -8192 reads as -0.5, button field 0x0001 as Buttons 1 with Calibrated false, and
        // joystick X 1690 as -1.0; battery and firmware come from what this controller serves.
        second.send(-8192, 0, 0, 0, 0, 0, 0, 0x0001, 2395, 1690);

        JSONObject first = new JSONObject(MergeVRBridge.mergeVRGetControllerData(0));
        assertEquals(FIRST, first.getString("UUID"));
        assertEquals(3, first.getInt("Buttons"));
        assertTrue(first.getBoolean("Calibrated"));
        assertEquals(87, first.getInt("Battery"));
        assertEquals("1.4.2", first.getString("FirmwareVersion"));
        assertEquals(1.0, first.getDouble("MergeVRQuaternion_W"), 1e-6);
        assertEquals(2.5, first.getDouble("LinearAcceleration_X"), 1e-6);
        assertEquals(1.0, first.getDouble("xJoyStick"), 1e-3);
        assertEquals(0.0, first.getDouble("yJoyStick"), 1e-3);

        JSONObject other = new JSONObject(MergeVRBridge.mergeVRGetControllerData(1));
        assertEquals(SECOND, other.getString("UUID"));
        assertEquals(1, other.getInt("Buttons"));
        assertFalse(other.getBoolean("Calibrated"));
        assertEquals(64, other.getInt("Battery"));
        assertEquals("1.5.0", other.getString("FirmwareVersion"));
        assertEquals(-0.5, other.getDouble("MergeVRQuaternion_W"), 1e-6);
        assertEquals(-1.0, other.getDouble("xJoyStick"), 1e-3);
    }

    @Test
    public void disconnectedControllerIsRemoved() throws Exception {
        MergeVRBridge.mergeVRInit();
        GripController first = advertise(FIRST, "Grip Controller");
        first.send(AT_REST);
        GripController second = advertise(SECOND, "Merge VR Controller");
        second.send(AT_REST);
        // A clean disconnect removes the first controller and moves the second down to index 0.
        first.disconnect(BluetoothGatt.GATT_SUCCESS);
        assertEquals(1, MergeVRBridge.mergeVRGetControllerCount());
        assertEquals(SECOND, new JSONObject(MergeVRBridge.mergeVRGetControllerData(0)).getString("UUID"));

        second.disconnect(8); // out of range: the link timed out
        // An error status removes the controller as well.
        assertEquals(0, MergeVRBridge.mergeVRGetControllerCount());
        // After the timeout the same device is found and set up again by a new advertisement.
        second.advertise(activity);
        assertTrue(second.send(AT_REST));
        assertEquals(1, MergeVRBridge.mergeVRGetControllerCount());
    }

    @Test
    public void flagBitsComeOffTheButtons() {
        // 0x0503 and 0x0204 differ in every flag: the first must give Buttons 3 with charging and
        // calibrated set, the second Buttons 4 with only usb set.
        ControllerData data = decode(16384, 0, 0, 0, 0, 0, 0, 0x0503, 2395, 2395);
        assertEquals(3, data.Buttons);
        assertTrue(data.battery_charging);
        assertFalse(data.usb_connecting);
        assertTrue(data.calibrated);

        data = decode(16384, 0, 0, 0, 0, 0, 0, 0x0204, 2395, 2395);
        assertEquals(4, data.Buttons);
        assertFalse(data.battery_charging);
        assertTrue(data.usb_connecting);
        assertFalse(data.calibrated);
    }

    @Test
    public void joystickHasADeadZoneAndIsClamped() {
        // Joystick fields come Y then X, with rest at 2395: X 3100 is 705 above it and gives 1.0,
        // and Y 1690 is 705 below and gives -1.0.
        ControllerData data = decode(16384, 0, 0, 0, 0, 0, 0, 0, 1690, 3100);
        assertEquals(1.0, data.xJoyStick, 1e-3);
        assertEquals(-1.0, data.yJoyStick, 1e-3);

        // X 2500 is only 105 from rest and must read exactly 0, inside the dead zone.
        data = decode(16384, 0, 0, 0, 0, 0, 0, 0, 2395, 2500);
        assertEquals(0.0, data.xJoyStick, 0);
        assertEquals(0.0, data.yJoyStick, 1e-3);

        // Values well past ±705 from rest, such as 4000 and 500, clamp to exactly ±1.
        data = decode(16384, 0, 0, 0, 0, 0, 0, 0, 4000, 500);
        assertEquals(-1.0, data.xJoyStick, 0);
        assertEquals(1.0, data.yJoyStick, 0);

        data = decode(16384, 0, 0, 0, 0, 0, 0, 0, 500, 4000);
        assertEquals(1.0, data.xJoyStick, 0);
        assertEquals(-1.0, data.yJoyStick, 0);
    }

    @Test
    public void quaternionIsScaledAndItsAxesSwappedAndNegated() {
        // W -8192 scales by 1/16384 to -0.5 and keeps its sign; X 8192 becomes -0.5, Y takes the
        // negated raw Z (-16384 gives 1.0) and Z the negated raw Y (4096 gives -0.25);
        // acceleration is only divided by 100, so 981 gives 9.81.
        ControllerData data = decode(-8192, 8192, 4096, -16384, 250, -100, 981, 0, 2395, 2395);
        assertEquals(-0.5, data.MergeVRQuaternion_W, 1e-6);
        assertEquals(-0.5, data.MergeVRQuaternion_X, 1e-6);
        assertEquals(1.0, data.MergeVRQuaternion_Y, 1e-6);
        assertEquals(-0.25, data.MergeVRQuaternion_Z, 1e-6);
        assertEquals(2.5, data.MergeVRVector_X, 1e-6);
        assertEquals(-1.0, data.MergeVRVector_Y, 1e-6);
        assertEquals(9.81, data.MergeVRVector_Z, 1e-5);
    }
}
