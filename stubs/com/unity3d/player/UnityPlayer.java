// Stand-in for the Unity engine's UnityPlayer, which Unity supplies to the app at build time: only
// the members that the plug-ins call. UnitySendMessage writes what it is sent to Android's log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
