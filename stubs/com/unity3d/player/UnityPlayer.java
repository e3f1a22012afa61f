// Stand-in for Unity's com.unity3d.player.UnityPlayer: the engine is not rebuilt. It holds the running
// activity and writes each message meant for the game's scripts as one log line (tag "Unity").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
