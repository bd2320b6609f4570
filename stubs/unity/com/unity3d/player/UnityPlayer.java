/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the game brings: Unity itself can't
 * be had here. It only logs what the plug-in sends, under the tag "Unity", so that the call can be
 * seen and read back. It is left out of the plug-in's jar.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
