/*
 * Pairs a controller's Bluetooth address with its ControllerData. The data starts with battery at
 * 100, and receivingData starts false.
 */
package com.pelnotec.MergeVR;

public class Controller {

    public Controller(String _address) {
        maddress = new String(_address);
        mcontrollerData = new ControllerData();
        mcontrollerData.BatteryLevel = 100;
        receivingData = false;
    }

    public ControllerData mcontrollerData;
    public String maddress; // also copied into mcontrollerData.UDID
    public boolean receivingData;
}
