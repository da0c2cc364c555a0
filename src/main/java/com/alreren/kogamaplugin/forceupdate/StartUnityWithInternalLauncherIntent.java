package com.alreren.kogamaplugin.forceupdate;

import android.content.Intent;

import com.alreren.kogamaplugin.KogamaApplication;
import com.alreren.kogamaplugin.KogamaWebViewActivity;

/**
 * Starts the game from a link in the portal page; the portal stays behind it.
 */
public class StartUnityWithInternalLauncherIntent implements ForceUpdateChecker.IStartGame {

    private final Intent unityLaunchIntent;
    private final KogamaWebViewActivity activity;

    public StartUnityWithInternalLauncherIntent(Intent unityLaunchIntent, KogamaWebViewActivity activity) {
        this.unityLaunchIntent = unityLaunchIntent;
        this.activity = activity;
    }

    @Override
    public void Execute() {
        KogamaApplication.gameIsRunning = true;
        activity.startActivity(unityLaunchIntent);
    }
}
