/*
 * Holds the latest state of one controller: address, buttons, status flags, orientation
 * quaternion, linear acceleration, joystick axes, battery level and firmware version. Its fields
 * are public and are written directly, with no synchronization.
 */
package com.pelnotec.MergeVR;

public class ControllerData {
	
	
	public String			UDID;
	public int				Buttons; 
	public float			RSSI;
	public boolean			Connected;
	public int				BatteryLevel;
	
	public float 			MergeVRQuaternion_W;
	public float 			MergeVRQuaternion_X;
	public float 			MergeVRQuaternion_Y;
	public float 			MergeVRQuaternion_Z;
	
	public float			MergeVRVector_X;
	public float  			MergeVRVector_Y;
	public float  			MergeVRVector_Z;
	
	public boolean			battery_charging; 
	public boolean			usb_connecting;
	public boolean			calibrated;
	public String			firmwareVersion;

	
	public float			xJoyStick;
	public float  			yJoyStick;
	
	public int 				EventCode; 
	String EventMessage;
}
