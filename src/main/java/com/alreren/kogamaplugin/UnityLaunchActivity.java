package com.alreren.kogamaplugin;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. The Unity player makes it UnityPlayer.currentActivity, where
 * MainAppUnityBridge reads the intent it was started with.
 */
public class UnityLaunchActivity extends UnityPlayerActivity {
}
