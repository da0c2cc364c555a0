/*
 * Holds static state that the portal and the game share: the current test mode and whether the
 * game is running. setTestMode turns a test-link parameter into a mode change or an informational
 * toast.
 */
package com.alreren.kogamaplugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.widget.Toast;

public class KogamaApplication extends Application {
    private static final String TAG = "Kogama.Application";

    public enum TestMode {
        None,
        ForceUpdate
    }

    public static TestMode testMode = TestMode.None;

    // Set when the portal starts the game; cleared when the portal has focus again.
    public static boolean gameIsRunning = false;

    /**
     * Called for a kogamaTestPackage link with "help", "forceupdate", "info" or "".
     */
    public static void setTestMode(Context context, String parameter) {
        Log.i(TAG, "setTestMode " + parameter);
        // A null parameter throws NullPointerException, since a switch on a String calls hashCode.
        // "help" and "info" leave testMode as it was.
        switch (parameter) {
            case "forceupdate":
                testMode = TestMode.ForceUpdate;
                break;
            case "help":
                Toast.makeText(context, "Test modes: help, forceupdate, info", Toast.LENGTH_LONG).show();
                break;
            case "info":
                String info = context.getPackageName();
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    info += " version " + packageInfo.versionCode;
                } catch (Exception ex) {
                    Log.e(TAG, "setTestMode info", ex);
                }
                Toast.makeText(context, info, Toast.LENGTH_LONG).show();
                break;
            // Any other value, including "", turns the test mode off.
            default:
                testMode = TestMode.None;
        }
    }
}
