// Stand-in for the Unity engine's UnityPlayer (the game engine is not rebuilt): it logs, under the tag
// "UnityPlayer", each message the SDK sends to a game object.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
