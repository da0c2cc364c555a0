// An example that does the Unity game's part, under Robolectric: the portal starts the game from
// a page link, and the game calls MainAppUnityBridge as it would and prints what each answers.
package com.alreren.kogamaplugin.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alreren.kogamaplugin.KogamaWebViewActivity;
import com.alreren.kogamaplugin.MainAppUnityBridge;
import com.alreren.kogamaplugin.UnityLaunchActivity;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    public static void main(String[] args) {
        StartPortal.run(UnityGameExample.class);
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 seconds), and idles the main looper each time
     * so results posted from other threads run. It returns the first recorded activity start, or
     * throws IllegalStateException if none arrives.
     */
    private static Intent awaitStarted() throws InterruptedException {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("nothing started");
    }

    @Test
    public void game() throws Exception {
        GameServer server = GameServer.start();
        try {
            KogamaWebViewActivity portal = StartPortal.launchPortal();
            // An intent: URI as a page would link it: scheme kogama, path play/123, and the string
            // extras kogamaPackage and ad_consent.
            String link = "intent://play/123#Intent;scheme=kogama;S.kogamaPackage=1;S.ad_consent=personal;end";
            System.out.println("Page link: " + link);
            // Calls the web view client directly, as the web view would when the page follows the
            // link.
            portal.webview.getWebViewClient().shouldOverrideUrlLoading(portal.webview, link);
            // Building the activity from the recorded intent gives the bridge's getters a launch
            // intent to read.
            Robolectric.buildActivity(UnityLaunchActivity.class, awaitStarted()).setup();

            MainAppUnityBridge.setDataDirectorySuffix();
            System.out.println("getLauncherURL: " + MainAppUnityBridge.getLauncherURL());
            System.out.println("isLaunchedFromWebview: " + MainAppUnityBridge.isLaunchedFromWebview());
            System.out.println("getAdConsentString: " + MainAppUnityBridge.getAdConsentString());
            System.out.println("getRegionUrl: " + MainAppUnityBridge.getRegionUrl());
            MainAppUnityBridge.initializeAds(status -> System.out.println("initializeAds: " + status));
            // Idling lets a completion posted to the main looper run and print.
            shadowOf(Looper.getMainLooper()).idle();
            // A URL set before restartMainActivity travels in the new portal intent as
            // overrideUrl.
            MainAppUnityBridge.setWebViewUrl(MainAppUnityBridge.getRegionUrl() + "m/");
            MainAppUnityBridge.restartMainActivity();
            // The restarted portal's intent is picked up the same way as the game's.
            Intent back = awaitStarted();
            System.out.println("restartMainActivity starts: " + back.getComponent().getShortClassName()
                    + " overrideUrl=" + back.getStringExtra("overrideUrl"));
        } finally {
            // Stops the server even if a bridge call throws.
            server.stop();
        }
    }
}
