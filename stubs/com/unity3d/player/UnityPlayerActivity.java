package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity (the host engine is not rebuilt here): a plain
 * Activity, so that the plug-in's activity can be started and driven without Unity.
 */
public class UnityPlayerActivity extends Activity {
}
