/*
 * Decides on a background thread whether the installed build is older than the minimum version
 * published at a region-specific URL. It then passes the yes/no answer to
 * OnForceUpdateResultCallbackListener, which acts on it on the main thread. The check reads the
 * package versionCode, fetches JSON over HTTPS with an HTTP retry, and compares the code against
 * the minVersion field. Any exception on the way is reported as no update required, so the game
 * still starts.
 */
package com.alreren.kogamaplugin.forceupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alreren.kogamaplugin.KogamaApplication;
import com.alreren.kogamaplugin.KogamaPluginData;
import com.alreren.kogamaplugin.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateChecker {
    private static final String TAG = "Kogama.ForceUpdChecker";

    /**
     * Each of the up to two requests (HTTPS, then HTTP) gets its own 3-second connect limit and
     * 3-second read limit.
     */
    private final static int connectTimeoutMilliseconds = 3000;
    private final static int readTimeoutMilliseconds = 3000;

    /**
     * Called on the main thread to enter the game when no update is required.
     */
    public interface IStartGame {
        void Execute();
    }

    /**
     * Returns at once, and the answer arrives later through the listener on the main looper.
     * Callers must not assume the game has started, or been blocked, when this returns.
     */
    public static void DoAsyncUpdateRequiredCheck(final Context context, IStartGame startGame) {
        final OnForceUpdateResultCallbackListener onForceUpdateResultCallbackListener =
                new OnForceUpdateResultCallbackListener(startGame, context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    String forceUpdateUrl = KogamaPluginData.getRegionForceUpdateUrl(context.getPackageName());
                    int appVersion = getCurrentVersion(context);
                    Log.i(TAG, forceUpdateUrl);
                    Log.i(TAG, "appVersion: " + appVersion);
                    boolean forceUpdateRequired = updateRequired(appVersion, getVersionDataWithHttpFallback(forceUpdateUrl));
                    Log.i(TAG, "TestMode " + KogamaApplication.testMode);
                    // The override is applied only after the network check has run. A failing
                    // request still takes the catch path and reports false, even in test mode.
                    if (KogamaApplication.testMode == KogamaApplication.TestMode.ForceUpdate) {
                        forceUpdateRequired = true;
                    }
                    onForceUpdateResultCallbackListener.OnForceUpdateResult(forceUpdateRequired);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(),e);
                    // Force update check failed. Allow user into game.
                    onForceUpdateResultCallbackListener.OnForceUpdateResult(false);
                }
            }
        }).start();
    }

    private static boolean updateRequired(int appVersion, VersionData versionData) {
        // The comparison is strict: versionCode 41 with minVersion 42 requires an update, while 42
        // with 42 does not. The parsed version field plays no part in the decision.
        return appVersion < versionData.minAppVersion;
    }

    private static VersionData getVersionDataWithHttpFallback(String forceUpdateUrl) throws IOException, JSONException {
        // The configured URL has no scheme: the HTTPS form is requested first, then the HTTP form.
        String httpsForceUpdateUrl = "https://" + forceUpdateUrl;
        try {
            return getVersionData(httpsForceUpdateUrl);
        } catch (IOException e) {
            Log.w(TAG, "HTTPS request failed, trying HTTP: " + e.getMessage());
            return getVersionData("http://" + forceUpdateUrl);
        }
    }

    private static VersionData getVersionData(String forceUpdateUrl) throws IOException, JSONException {
        URL url = new URL(forceUpdateUrl);
        URLConnection conn = url.openConnection();
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setConnectTimeout(connectTimeoutMilliseconds);
        conn.setReadTimeout(readTimeoutMilliseconds);
        InputStream response = conn.getInputStream();
        Log.i(TAG, "response == null " + (response == null));
        Log.i(TAG, "response string" + response.toString());

        // getInt throws JSONException when version or minVersion is missing or not numeric. The
        // caller's catch turns that into no update required.
        JSONObject jsonResult = new JSONObject(Utils.convertStreamToString(response));
        Log.i(TAG, "Current Version " + jsonResult.getInt("version"));
        Log.i(TAG, "Min Version " + jsonResult.getInt("minVersion"));
        return new VersionData(jsonResult.getInt("version"), jsonResult.getInt("minVersion"));
    }

    private static int getCurrentVersion(Context context) throws PackageManager.NameNotFoundException {
        String appPackageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(appPackageName, 0);
        // versionCode is the integer build number compared against minVersion, not the display
        // versionName.
        return packageInfo.versionCode;
    }
}
