/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerActivity, which the game brings: a plain
 * Activity with no player in it. It is left out of the plug-in's jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
