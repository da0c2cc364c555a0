/*
 * Helpers shared by GameStartTest and PortalTest. reset returns the plug-in's statics to their
 * start values, and launch starts KogamaWebViewActivity through its lifecycle. click and
 * finishPage act as the web view by calling its client directly, because the shadow web view only
 * records what it is told to load.
 */
package com.alreren.kogamaplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the portal as Android does and drives its web view's part. */
final class Portal {
    /**
     * Must equal getRegionUrl for the package under test, or the loaded-URL checks fail.
     */
    static final String REGION = "http://localhost:8642/";
    static final String WELCOME = REGION + "m/?welcome";
    /**
     * An intent: URI with scheme kogama and the string extras kogamaPackage=1 and
     * ad_consent=personal.
     */
    static final String GAME_LINK = "intent://play/123#Intent;scheme=kogama;S.kogamaPackage=1;S.ad_consent=personal;end";

    /** The plug-in's static state back to a fresh process. */
    static void reset() {
        // Statics outlive a test in the same process, so each one the code reads is reset here,
        // and a new static needs a line here too.
        KogamaApplication.testMode = KogamaApplication.TestMode.None;
        KogamaApplication.gameIsRunning = false;
        MainAppUnityBridge.setWebViewUrl(null);
        UnityPlayer.currentActivity = null;
        // An empty configuration clears consent tags set by an earlier banner request.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        BillingClient.clearStore();
    }

    static Intent launcherIntent() {
        // Matches what the launcher sends: ACTION_MAIN with the launcher category, aimed at the
        // portal.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), KogamaWebViewActivity.class);
    }

    static ActivityController<KogamaWebViewActivity> launch(Intent intent) {
        ActivityController<KogamaWebViewActivity> controller =
                Robolectric.buildActivity(KogamaWebViewActivity.class, intent).setup();
        // Idling after setup runs the work posted during creation before the test looks at the
        // screen.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, as the worker threads report back. */
    static void await(BooleanSupplier done) {
        // Gives up after 15 seconds with a test failure. The condition is checked first, so one
        // that already holds returns without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The sleep lets other threads make progress before the looper runs what they
                // posted.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    static KogamaWebViewClient client(KogamaWebViewActivity activity) {
        // The cast fails if the activity sets any other client type.
        return (KogamaWebViewClient) activity.webview.getWebViewClient();
    }

    static String loadedUrl(KogamaWebViewActivity activity) {
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    /** The web view's part when its page has loaded. */
    static void finishPage(KogamaWebViewActivity activity) {
        // onPageFinished gets the last URL the view was told to load, as the web view would report
        // it.
        client(activity).onPageFinished(activity.webview, loadedUrl(activity));
        idle();
    }

    /** The web view's part when the page follows a link. */
    static boolean click(KogamaWebViewActivity activity, String url) {
        // The result says whether the client took the link itself. Idling then runs what it
        // posted.
        boolean handled = client(activity).shouldOverrideUrlLoading(activity.webview, url);
        idle();
        return handled;
    }

    static Intent nextStarted() {
        // Each call removes the intent it returns, so a start can be read only once. Returns null
        // when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
