// Stand-in for the Unity engine's player (com.unity3d.player), which can't be had here.
// It holds only what the plug-in reads: the game's current activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
