package com.pelnotec.MergeVR;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MergeActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a launch forwards its intent; a restored activity's intent was handled before.
		if (savedInstanceState == null) {
			handleUrl(getIntent());
		}
	}

	/**
	 * Intents delivered to an already running activity; onCreate forwards the launching intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleUrl(intent);
	}

	private void handleUrl(Intent intent) {
		Log.d("MergeVRBridge", " call MSDK with urlInfo ");
		Uri uri = intent.getData();
		String url = uri != null ? uri.toString() : null;
		if (url != null) {
			Log.d("MergeVRBridge", " call MSDK with urlInfo " + url);
			// Sends the full URL to OpenedWithURL on the MergeSDK object; intents without data
			// send nothing.
			UnityPlayer.UnitySendMessage("MergeSDK", "OpenedWithURL", url);
		}
	}
}
