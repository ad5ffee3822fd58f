package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player (the host engine is not rebuilt here). There are no game
 * objects to receive messages, so each message is written to the Android log under the tag
 * UnityPlayer, as "gameObject.methodName: message", for a run or a test to read.
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
