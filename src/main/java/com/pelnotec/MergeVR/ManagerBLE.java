/*
 * Finds Merge VR controllers over Bluetooth LE, connects to each one, and turns their notification
 * packets into ControllerData that callers read by index. EnableBLE sets the service UUIDs and
 * starts an LE scan. A scan result with a matching name gets a GATT client, and its callback walks
 * a fixed chain: discover services, read the firmware version, read the battery level, enable grip
 * notifications, then parse each grip packet. Each step starts from the completion callback of the
 * step before, because Android's GATT client handles one pending operation at a time. The
 * controllers list is shared between those callbacks and the getters.
 */
package com.pelnotec.MergeVR;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ManagerBLE {
    private BluetoothAdapter mBluetoothAdapter;

    private Context mContext;
    /**
     * Controllers in the order their services were discovered. An entry is added once per address
     * and removed on disconnect, so the indexes of later entries shift down when an earlier one
     * leaves.
     */
    protected ArrayList<Controller> controllers;
    /**
     * Addresses that have a GATT client, from connectGatt until their disconnect.
     */
    private final Set<String> clientAddresses = Collections.synchronizedSet(new HashSet<String>());

    private UUID mergeVRGripDataServiceUUID;
    private UUID mergeVRGripDataCharacteristicUUID;
    private UUID batteryServiceUUID;
    private UUID batteryLevelCharacteristicUUID;

    private UUID mergeVRDeviceInformationServiceUUID;
    private UUID mergeVRDeviceFirmwareVersionCharacteristicUUID;

    private boolean justFoundBLE = true;
    /**
     * Straight-line map from joystick volts to the axis range, applied as SLOPE * volts +
     * Y_INTERCEPT. The output is near zero at about 2.395 V, since 1.418 * 2.395 - 3.396 is about
     * 0.0001.
     */
    private double SLOPE = 1.418;
    private double Y_INTERCEPT = -3.396;
    /**
     * Dead zone: a converted joystick value whose magnitude is below this becomes 0. It holds the
     * float 0.19f widened to double, so it is close to 0.19 but not exactly 0.19.
     */
    private double joy_low_pass_filter = 0.19f;

    private boolean firstPassCheck = true;

    /**
     * Reads the standard Battery Level characteristic; the value arrives in onCharacteristicRead,
     * which goes on to enable grip notifications. If the service or characteristic is missing,
     * only a log line is written and the chain ends here, so that controller never streams grip
     * data.
     */
    private void getBattery(BluetoothGatt gatt) {

        if (gatt == null) {
            Log.e("MergeVRBridge", "lost connection");
        }

        //battery
        BluetoothGattService batteryService = gatt.getService(batteryServiceUUID);
        if (batteryService == null) {
            Log.d("MergeVRBridge", "Battery service not found!");
        } else {
            BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(batteryLevelCharacteristicUUID);
            if (batteryLevel == null) {
                Log.d("MergeVRBridge", "Battery level not found!");
            } else {
                gatt.readCharacteristic(batteryLevel);
            }

        }

    }

    /**
     * The context must be an Activity, since it is cast here; a plain Context throws
     * ClassCastException. No Bluetooth work starts until EnableBLE is called.
     */
    public ManagerBLE(Context initContext) {
        mContext = initContext;
        controllers = new ArrayList<Controller>();
        Activity activity = (Activity)mContext;
        Log.d("MergeVRBridge getPackageName = " , activity.getPackageName());
    }

    /**
     * The callbacks compare against the UUIDs set here, so this must run before any scan or GATT
     * callback. If the adapter is off, no scan starts and nothing in this method retries it.
     */
    public void EnableBLE() {
        Log.d("MergeVRBridge", "EnableBLE");

        //bluetooth
        mergeVRGripDataServiceUUID = UUID.fromString("00001543-1212-EFDE-1523-785FEABCD123");
        mergeVRGripDataCharacteristicUUID = UUID.fromString("00001544-1212-EFDE-1523-785FEABCD123");

        //device information
        mergeVRDeviceInformationServiceUUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        mergeVRDeviceFirmwareVersionCharacteristicUUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");

        //battery
        batteryServiceUUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
        batteryLevelCharacteristicUUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

        //start bluetooth
        Log.d("MergeVRBridge", "bluetoothManager before - context = " + mContext);
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        Log.d("MergeVRBridge", "bluetoothManager after - adapter = " + mBluetoothAdapter);
        Log.d("MergeVRBridge", "mBluetoothAdapter enabled - " + mBluetoothAdapter.isEnabled());

        if (mBluetoothAdapter.isEnabled()) {
            Log.d("MergeVRBridge", "startScan, mBluetoothAdapter = " + mBluetoothAdapter);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }

    }

    /**
     * Counts only controllers that have delivered at least one grip packet, so a controller still
     * in the firmware, battery or notification setup steps is not counted yet.
     */
    public int getControllerCount() {
        int nCount = 0;
        for (int i = 0; i < controllers.size(); i++) {
            if (controllers.get(i).receivingData) {
                nCount++;
            }
        }
        return nCount;
    }

    /**
     * nIndex counts only controllers receiving data, as getControllerCount does; an index out of
     * range throws IndexOutOfBoundsException.
     */
    public ControllerData getControllerData(int nIndex) {
        // Maps the n-th receiving controller to its list index by raising nIndex once for each
        // non-receiving entry it passes. Example: with [A idle, B receiving, C receiving] and
        // nIndex 1, A raises nIndex to 2, the loop then checks B and C, and get(2) returns C, the
        // second receiving controller.
        for (int i = 0; i <= nIndex && i < controllers.size(); i++) {
            if (!controllers.get(i).receivingData) {
                nIndex++;
            }
        }
        return controllers.get(nIndex).mcontrollerData;
    }

    /**
     * Reverses the two bytes of a 16-bit value, so 0x1234 becomes 0x3412. The masks drop the sign
     * bits that >> copies in for negative input, so 0xFF80 gives 0x80FF.
     */
    public static short swap(short value) {
        int b1 = value & 0xff;
        int b2 = (value >> 8) & 0xff;

        return (short) (b1 << 8 | b2 << 0);
    }


    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices are matched only by their advertised name, and results with no name are
            // skipped.
            String nameCheck = device.getName();

            if (nameCheck != null) {
                Log.d("MergeVRBridge", "Found " + nameCheck);

                if (nameCheck.equals("Grip Controller") || nameCheck.equals("Merge VR Controller")) {
                    justFoundBLE = false;
                    Log.d("MergeVRBridge", "Found " + nameCheck + " - Attempt Connection");

                    // The scan keeps running; a device that already has a client is not connected
                    // again. Each request in the chain goes to the callback's own client.
                    if (clientAddresses.add(device.getAddress())) {
                        // With autoConnect false, a direct connection attempt is made; the outcome
                        // arrives in mGattCallback.onConnectionStateChange.
                        device.connectGatt(mContext, false, mGattCallback);
                    }

                }
            }

        }
    };


    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // Callbacks with a non-success status are ignored, except disconnects, which an error
            // status such as a timeout may report.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                BluetoothDevice bledevice = gatt.getDevice();
                Log.d("MergeVRBridge", bledevice.getName());

                // On connect, the name is checked again before service discovery; a connected
                // device with any other name gets no further requests.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (bledevice.getName().equals("Grip Controller") || bledevice.getName().equals("Merge VR Controller")) {
                        Log.d("MergeVRBridge", "Connected to " + bledevice.getName() + " - now discover services");
                        gatt.discoverServices();
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("MergeVRBridge", "disconnect event");
                    // Removing the entry shifts later indexes down, so an index a caller used
                    // before may now point to a different controller.
                    int nDisconnect = findController(bledevice.getAddress());
                    if (nDisconnect >= 0) {
                        controllers.remove(nDisconnect);
                    }
                    // The client is closed before its address leaves the set, so a new scan result
                    // can only open a fresh client after this one is released.
                    gatt.close();
                    clientAddresses.remove(bledevice.getAddress());
                }

            }
        }


        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                BluetoothDevice bledevice = gatt.getDevice();
                // Only the first discovery for an address creates a Controller. Its
                // firmwareVersion stays null and its battery stays at 100 until the reads started
                // here complete.
                if (findController(bledevice.getAddress()) < 0) {
                    Log.d("MergeVRBridge", "Discovered Services");

                    String sAddress = bledevice.getAddress();
                    Controller newController = new Controller(sAddress);
                    controllers.add(newController);

                    //get device information
                    BluetoothGattService deviceinfoService = gatt.getService(mergeVRDeviceInformationServiceUUID);

                    deviceinfoService.getCharacteristics();
                    BluetoothGattCharacteristic firmwareCharacteristic = deviceinfoService.getCharacteristic(mergeVRDeviceFirmwareVersionCharacteristicUUID);

                    // Reading the firmware version starts the chain that onCharacteristicRead
                    // continues.
                    gatt.readCharacteristic(firmwareCharacteristic);
                }

            }


        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(batteryLevelCharacteristicUUID)) {
                    BluetoothDevice bledevice = gatt.getDevice();
                    int nControllerIndex = findController(bledevice.getAddress());
                    if (nControllerIndex >= 0) {
                        Controller currentController = controllers.get(nControllerIndex);
                        byte[] b = characteristic.getValue();
                        Log.d("MergeVRBridge", "battery " + b);
                        // The level is taken from the first byte as a signed Java byte, which
                        // holds the 0 to 100 percent range of the standard characteristic.
                        int batterylevel = b[0];
                        currentController.mcontrollerData.BatteryLevel = batterylevel;

                        //turn on grip notifications
                        BluetoothGattService gripDataService = gatt.getService(mergeVRGripDataServiceUUID);
                        BluetoothGattCharacteristic gripDataCharacteristic = gripDataService.getCharacteristic(mergeVRGripDataCharacteristicUUID);
                        gatt.setCharacteristicNotification(gripDataCharacteristic, true);
                        BluetoothGattDescriptor descriptor = gripDataCharacteristic.getDescriptors().get(0);
                        gatt.readDescriptor(descriptor);
                    }
                }

                if (characteristic.getUuid().equals(mergeVRDeviceFirmwareVersionCharacteristicUUID)) {
                    // getStringValue(0) decodes the whole value from offset 0 as a string.
                    String sFirmware = characteristic.getStringValue(0);

                    BluetoothDevice bledevice = gatt.getDevice();
                    int nControllerIndex = findController(bledevice.getAddress());
                    if (nControllerIndex >= 0) {
                        Controller currentController = controllers.get(nControllerIndex);
                        currentController.mcontrollerData.firmwareVersion = sFirmware;
                    }

                    // getBattery is called even when no Controller matches this address, so the
                    // chain goes on either way.
                    getBattery(gatt);
                }

            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Writing ENABLE_NOTIFICATION_VALUE into the grip descriptor is what makes the device
            // begin sending grip packets to onCharacteristicChanged. Reads of other descriptors do
            // nothing here.
            BluetoothGattCharacteristic readDataCharacteristic = descriptor.getCharacteristic();
            if (readDataCharacteristic.getUuid().equals(mergeVRGripDataCharacteristicUUID)) {
                boolean flag = gatt.setCharacteristicNotification(readDataCharacteristic, true);
                if (flag) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }

        }

        @Override // notification of a changed characteristic value
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            BluetoothDevice bledevice = gatt.getDevice();
            int nControllerIndex = findController(bledevice.getAddress());
            // Notifications from addresses with no Controller entry are dropped.
            if (nControllerIndex >= 0 && nControllerIndex < controllers.size()) {
                Controller currentController = controllers.get(nControllerIndex);

                // Battery changes are only logged here; BatteryLevel keeps the value from the
                // single read done at setup.
                if (characteristic.getUuid().equals(batteryLevelCharacteristicUUID)) {
                    byte[] b = characteristic.getValue();
                    Log.d("MergeVRBridge", "battery " + b);

                }

                if (characteristic.getUuid().equals(mergeVRGripDataCharacteristicUUID)) {

                    // The first grip packet makes this controller visible to getControllerCount
                    // and getControllerData.
                    currentController.receivingData = true;

                    // Quaternion parts are fixed point with 14 fractional bits, so a raw 16384
                    // gives 1.0 and -8192 gives -0.5.
                    float qua_conversion = 16384.0f;
                    currentController.mcontrollerData.UDID = currentController.maddress;
                    currentController.mcontrollerData.Connected = true;
                    currentController.mcontrollerData.RSSI = 1.0f;

                    //packet structure as follows: MQW, MQX, MQY, MQZ, LAX, LAY, LAZ, B, Y, X

                    int temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    short qua_data_w = swap((short) temp);

                    temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
                    short qua_data_x = swap((short) temp);

                    temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
                    short qua_data_y = swap((short) temp);

                    temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6);
                    short qua_data_z = swap((short) temp);


                    // Axes are remapped: w keeps its sign, x is negated, the wire y goes negated
                    // into Z, and the wire z goes negated into Y.
                    currentController.mcontrollerData.MergeVRQuaternion_W = (float) qua_data_w / qua_conversion;
                    currentController.mcontrollerData.MergeVRQuaternion_X = -(float) qua_data_x / qua_conversion;
                    currentController.mcontrollerData.MergeVRQuaternion_Z = -(float) qua_data_y / qua_conversion;
                    currentController.mcontrollerData.MergeVRQuaternion_Y = -(float) qua_data_z / qua_conversion;


                    // Linear acceleration is sent in hundredths, so a raw 981 becomes 9.81.
                    float lia_conversion = 100.0f;

                    temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 8);
                    short lia_data_x = swap((short) temp);

                    temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 10);
                    short lia_data_y = swap((short) temp);

                    temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 12);
                    short lia_data_z = swap((short) temp);


                    currentController.mcontrollerData.MergeVRVector_X = (float) lia_data_x / lia_conversion;
                    currentController.mcontrollerData.MergeVRVector_Y = (float) lia_data_y / lia_conversion;
                    currentController.mcontrollerData.MergeVRVector_Z = (float) lia_data_z / lia_conversion;

                    temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 14);
                    short nButtonMask = swap((short) temp);

                    // Bits 10, 9 and 8 are status flags and are subtracted out, which leaves the
                    // button bits in Buttons. Example: 0x0503 (1283) sets charging and leaves 259,
                    // leaves USB false, then sets calibrated and leaves 3 as Buttons.
                    if (nButtonMask >= 1024) {
                        nButtonMask -= 1024;
                        currentController.mcontrollerData.battery_charging = true;
                    } else {
                        currentController.mcontrollerData.battery_charging = false;
                    }

                    if (nButtonMask >= 512) {
                        nButtonMask -= 512;
                        currentController.mcontrollerData.usb_connecting = true;
                    } else {
                        currentController.mcontrollerData.usb_connecting = false;
                    }

                    if (nButtonMask >= 256) {
                        nButtonMask -= 256;
                        currentController.mcontrollerData.calibrated = true;
                    } else {
                        currentController.mcontrollerData.calibrated = false;
                    }

                    currentController.mcontrollerData.Buttons = nButtonMask;

                    // Offset 16 holds the Y stick and offset 18 the X stick, matching the B, Y, X
                    // order above.
                    temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 16);
                    short joy_y = swap((short) temp);


                    temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 18);
                    short joy_x = swap((short) temp);


                    // Dividing by 1000 gives volts. A raw 3500 gives 3.5 V, which maps to 1.418 *
                    // 3.5 - 3.396 = 1.567 and is clamped to 1.0 below; a raw 2395 maps to about
                    // 0.0001 and falls in the dead zone.
                    double voltage_float_x = joy_x / 1000.0;
                    double voltage_float_y = joy_y / 1000.0;

                    double joy_x_converted = (SLOPE * voltage_float_x) + Y_INTERCEPT;
                    double joy_y_converted = (SLOPE * voltage_float_y) + Y_INTERCEPT;

                    if (Math.abs(joy_x_converted) < joy_low_pass_filter) {
                        joy_x_converted = 0;
                    }

                    if (Math.abs(joy_y_converted) < joy_low_pass_filter) {
                        joy_y_converted = 0;
                    }

                    // Clamping keeps both axes in -1..1. For example, a raw 1000 gives 1.418 -
                    // 3.396 = -1.978, which is stored as -1.0.
                    if (joy_x_converted > 1.0) {
                        joy_x_converted = 1.0;
                    }
                    if (joy_x_converted < -1.0) {
                        joy_x_converted = -1.0;
                    }
                    if (joy_y_converted > 1.0) {
                        joy_y_converted = 1.0;
                    }
                    if (joy_y_converted < -1.0) {
                        joy_y_converted = -1.0;
                    }

                    currentController.mcontrollerData.xJoyStick = (float) joy_x_converted;
                    currentController.mcontrollerData.yJoyStick = (float) joy_y_converted;

                }
            }
        }
    };

    /**
     * Linear search by address that returns -1 when there is no match. It compares addresses
     * rather than references, so a different Controller object with the same address still finds
     * the entry.
     */
    private int findController(Controller controller) {
        int i;
        for (i = 0; i < controllers.size(); i++) {
            if (controllers.get(i).maddress.equals(controller.maddress)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the list index for an address, or -1. Each caller checks for a value of 0 or more
     * before indexing, and removal on disconnect depends on this lookup.
     */
    private int findController(String address) {
        int i;
        for (i = 0; i < controllers.size(); i++) {
            if (controllers.get(i).maddress.equals(address)) {
                return i;
            }
        }
        return -1;
    }

}
