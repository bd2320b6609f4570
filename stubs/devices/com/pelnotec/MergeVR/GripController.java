/*
 * Stand-in for a grip controller, the Bluetooth LE device that the plug-in talks to, which can't
 * be had here. It runs on Robolectric's Bluetooth shadows: it advertises its name to the LE scans
 * that the adapter runs, connects when the app calls connectGatt, serves Device Information
 * (firmware string), Battery (level) and the grip data service, and sends a grip packet only once
 * notifications are enabled through the grip characteristic's descriptor. It packs the raw field
 * values that its caller gives and decodes nothing.
 */
package com.pelnotec.MergeVR;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class GripController {

    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic grip;
    private final BluetoothGattDescriptor clientConfig;
    private BluetoothGatt gatt;

    public GripController(String address, String name, String firmware, int batteryLevel) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        serve(uuid16("180A"), uuid16("2A26"), BluetoothGattCharacteristic.PROPERTY_READ).setValue(firmware);
        serve(uuid16("180F"), uuid16("2A19"), BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(new byte[]{(byte) batteryLevel});
        grip = serve(UUID.fromString("00001543-1212-EFDE-1523-785FEABCD123"),
                UUID.fromString("00001544-1212-EFDE-1523-785FEABCD123"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        clientConfig = new BluetoothGattDescriptor(uuid16("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        grip.addDescriptor(clientConfig);
    }

    private static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private BluetoothGattCharacteristic serve(UUID serviceUuid, UUID characteristicUuid, int properties) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        services.add(service);
        return characteristic;
    }

    /**
     * Advertises once to each LE scan running on the context's adapter; a connectGatt made in
     * answer is then connected, as the device would after the scan callback returns.
     */
    public void advertise(Context context) {
        if (advertiseUnanswered(context)) {
            connect();
        }
    }

    /**
     * Advertises as advertise does, but a connectGatt made in answer waits for connect(). Returns
     * whether the app made one.
     */
    public boolean advertiseUnanswered(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        int known = gatts.size();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        if (gatts.size() > known) {
            gatt = gatts.get(gatts.size() - 1);
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
            }
            shadowOf(gatt).allowCharacteristicNotification(grip);
            return true;
        }
        return false;
    }

    /** Connects the client of the app's latest connectGatt. */
    public void connect() {
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** The app's GATT clients of this device that are not closed. */
    public int openClients() {
        return (int) shadowOf(device).getBluetoothGatts().stream().filter(client -> !shadowOf(client).isClosed()).count();
    }

    /**
     * Sends one grip packet: ten raw 16-bit fields, big-endian, in the order quaternion W, X, Y, Z,
     * linear acceleration X, Y, Z, button mask, joystick Y, joystick X. Returns false, sending
     * nothing, while notifications are not enabled.
     */
    public boolean send(int... fields) {
        byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        // The app must have written the enable value to the descriptor, not only set it.
        if (gatt == null || !Arrays.equals(clientConfig.getValue(), enable)
                || !Arrays.equals(shadowOf(gatt).getLatestWrittenBytes(), enable)) {
            return false;
        }
        byte[] packet = new byte[20];
        for (int i = 0; i < 10; i++) {
            packet[2 * i] = (byte) (fields[i] >> 8);
            packet[2 * i + 1] = (byte) fields[i];
        }
        grip.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, grip);
        return true;
    }

    /** Disconnects with the given status: GATT_SUCCESS, or an error such as a timeout (8). */
    public void disconnect(int status) {
        shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
    }
}
