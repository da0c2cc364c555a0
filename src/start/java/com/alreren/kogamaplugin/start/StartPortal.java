// The app's start: under Robolectric, Android's host here, with the game-server stand-in running,
// it starts KogamaWebViewActivity as Android's launcher does and prints what the screen shows.
package com.alreren.kogamaplugin.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alreren.kogamaplugin.KogamaWebViewActivity;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The runner supplies the Android environment, so main goes through JUnitCore instead of calling
 * start directly.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPortal {

    public static void main(String[] args) {
        run(StartPortal.class);
    }

    /**
     * Shared with UnityGameExample. It runs every test in the given class, prints each failure's
     * stack trace to stderr and exits the process with 0 on success or 1 otherwise.
     */
    static void run(Class<?> program) {
        Result result = JUnitCore.runClasses(program);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the portal from the launcher's intent for this package. */
    static KogamaWebViewActivity launchPortal() {
        Context context = RuntimeEnvironment.getApplication();
        // Taking the intent from the package manager gives ACTION_MAIN with the launcher category,
        // as a real launch does.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives the activity through create, start, resume and visible in order.
        KogamaWebViewActivity portal = Robolectric.buildActivity(KogamaWebViewActivity.class, launch).setup().get();
        // Idling runs the work the portal posted during startup before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return portal;
    }

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start();
        try {
            KogamaWebViewActivity portal = launchPortal();
            // The content view's first child is what the portal shows: the splash ImageView before
            // the page finishes, the root layout after.
            View shown = ((ViewGroup) portal.findViewById(android.R.id.content)).getChildAt(0);
            if (shown instanceof ImageView) {
                // The shadow reports the resource id the drawable was built from, which is turned
                // into its entry name for printing.
                int image = shadowOf(((ImageView) shown).getDrawable()).getCreatedFromResId();
                System.out.println("On screen: splash image " + portal.getResources().getResourceEntryName(image));
            } else {
                System.out.println("On screen: " + shown);
            }
            System.out.println("Web view loads: " + shadowOf(portal.webview).getLastLoadedUrl());
            System.out.println("User agent: " + portal.webview.getSettings().getUserAgentString());
        } finally {
            server.stop();
        }
    }
}
