package com.alreren.kogamaplugin.forceupdate;

import android.content.Intent;

import com.alreren.kogamaplugin.KogamaWebViewActivity;

/**
 * Starts the game from a browser link; the portal was never shown, so it closes.
 */
public class StartUnityWithExternalLauncherIntent implements ForceUpdateChecker.IStartGame {

    private final Intent unityLaunchIntent;
    private final KogamaWebViewActivity activity;

    public StartUnityWithExternalLauncherIntent(Intent unityLaunchIntent, KogamaWebViewActivity activity) {
        this.unityLaunchIntent = unityLaunchIntent;
        this.activity = activity;
    }

    @Override
    public void Execute() {
        activity.startActivity(unityLaunchIntent);
        activity.finish();
    }
}
