/*
 * Static entry points that expose controller data and head orientation as float arrays and JSON
 * strings. setContext must be called first, since mergeVRInit builds the ManagerBLE and the head
 * tracker from the stored context. The controller count and data calls use that manager, so they
 * need mergeVRInit to have run. Head tracking is created lazily by mergeVRSetupOrientation,
 * stopped and cleared by mergeVRExit, and recreated on the next orientation request.
 */
package com.pelnotec.MergeVR;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pelnotec.MergeVR.Viper.Head;
import com.pelnotec.MergeVR.Viper.Matrix4;
import com.pelnotec.MergeVR.Viper.MatrixUtil;
import com.pelnotec.MergeVR.Viper.Quaternion;

import org.json.JSONObject;


public class MergeVRBridge {
	
	private static Context mContext;
	private static ManagerBLE _manager;
	private static int _myInt = 101;	
	/**
	 * Null until the first setup call, and null again after mergeVRExit.
	 */
	private static Head mHead;
	/**
	 * Scratch 4x4 matrix that getRotation fills on each orientation call; setup resets it to
	 * identity.
	 */
	private static float[] mHeadView = new float[16];
	
	public static void setContext(Context context) {
		Log.d("MergeVRBridge", "setContext " + context);
		mContext=context;
	}

	public static int getMyInt() {
		return _myInt;
	}

	/**
	 * mContext must be an Activity, because ManagerBLE casts it. The return value is always 0.
	 */
	public static int mergeVRInit() {
		Log.d("MergeVRBridge ", "mergeVRInit");

		_manager = new ManagerBLE(mContext);
		_manager.EnableBLE();

		mergeVRSetupOrientation(mContext);
		return 0; //how do we specify an error?
	}

	public static int mergeVRExit() {
		if (mHead!=null){
			// Cleared, so a later setup call creates and starts tracking again.
			mHead.stopTracking();
			mHead = null;
		}
		return 0; //how do we specify an error?
	}
	
	public static int mergeVRGetControllerCount() {
		return _manager.getControllerCount();
	}

	public static String mergeGetBundleIdentifer() {
		
		Activity activity = (Activity)mContext;
		return activity.getPackageName();
	}


	public static void mergeVRSetupOrientation(Context activity){
		if (mHead == null) {
			Log.d("MergeVRBridge", " mergeVRSetupOrientation Start");
			mHeadView = new float[16];
			MatrixUtil.setIdentityM(mHeadView);
			mHead = Head.createFromContext(activity);
			mHead.startTracking();
			Log.d("MergeVRBridge", " mergeVRSetupOrientation End");
		}
	}

	/**
	 * Sets the noise filter amount of the head tracker.
	 *
	 */
	public static void setNoiseFilter(float noiseFilterAmount) {
		// With no tracker this call does nothing. The value is not stored here, so a tracker
		// created by a later setup does not receive it.
		if (mHead != null) {
			mHead.noiseFilter=noiseFilterAmount;
		}
	}


	public static float[] mergeVRGetOrientation(Context activity) {
		// Setup runs on every call, so a cleared tracker is recreated and mHead is never null when
		// getRotation runs.
		mergeVRSetupOrientation(activity);

		mHead.getRotation(mHeadView, 0);

		Quaternion q = new Quaternion();
		Matrix4 deltaM = new Matrix4();

		//Rotate to match Unity Space
		deltaM.setColumn(0,mHeadView[0], mHeadView[4], -mHeadView[8], mHeadView[12]);
		deltaM.setColumn(1,mHeadView[1], mHeadView[5], -mHeadView[9], mHeadView[13]);
		deltaM.setColumn(2, -mHeadView[2], -mHeadView[6], mHeadView[10], mHeadView[14]);
		deltaM.setColumn(3,mHeadView[3], mHeadView[7], mHeadView[11], mHeadView[15]);

		q.generateQuaternionFromMatrix2(deltaM);
		// Components are returned in x, y, z, w order.
		return new float[]{q.getX(), q.getY(), q.getZ(), q.getW()};
	}

	public static String mergeVRGetControllerData(int sensorIndex) {

		String result = new String();

		
		// Returns an empty string when no controller is receiving data or the JSON build fails.
		// sensorIndex counts only receiving controllers.
		if (_manager.getControllerCount()>0) {
			ControllerData cData = _manager.getControllerData(sensorIndex);

			try {
				//create json packet
              
				JSONObject obj = new JSONObject();
				// The JSON key UUID carries UDID, which holds the controller's Bluetooth address.
				obj.put("UUID", 				 new String(cData.UDID));
				obj.put("Buttons", 				 new Integer(cData.Buttons));
				obj.put("RSSI",         		 new Float(cData.RSSI)); 
				obj.put("Connected",            new Boolean(cData.Connected));
				obj.put("Battery", 			    new Integer(cData.BatteryLevel));
				obj.put("MergeVRQuaternion_W",  new Float(cData.MergeVRQuaternion_W));
				obj.put("MergeVRQuaternion_X",  new Float(cData.MergeVRQuaternion_X));
				obj.put("MergeVRQuaternion_Y",  new Float(cData.MergeVRQuaternion_Y));
				obj.put("MergeVRQuaternion_Z",  new Float(cData.MergeVRQuaternion_Z));
				// The LinearAcceleration keys carry the MergeVRVector fields.
				obj.put("LinearAcceleration_X", new Float(cData.MergeVRVector_X));
				obj.put("LinearAcceleration_Y", new Float(cData.MergeVRVector_Y));
				obj.put("LinearAcceleration_Z", new Float(cData.MergeVRVector_Z));
				obj.put("xJoyStick",            new Float(cData.xJoyStick));
				obj.put("yJoyStick",            new Float(cData.yJoyStick));
				obj.put("Calibrated",           new Boolean(cData.calibrated));
				
				// FirmwareVersion is "0" until the firmware read has completed for this
				// controller.
				if (cData.firmwareVersion!=null){
					obj.put("FirmwareVersion",  new String(cData.firmwareVersion));
				} else {
					obj.put("FirmwareVersion", new String("0"));
				}

				// Cardboard is always reported as true.
				obj.put("Cardboard",  new Boolean(true));

				result = obj.toString();
				
			} catch (Exception e) {
				Log.d("MergeVRBridge", "json exception " + e);				
			}		
		}
		return result;
	}
	
	
	
	}
