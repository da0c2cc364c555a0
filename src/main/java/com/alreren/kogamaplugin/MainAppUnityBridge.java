/*
 * Static helpers that the Unity side calls to read the launch intent of
 * UnityPlayer.currentActivity, hand control back to KogamaWebViewActivity and start the mobile ads
 * SDK. Most methods look up the current Unity activity at call time, so they depend on Unity
 * having set it. The one piece of shared state, overrideUrl, is written by setWebViewUrl or filled
 * lazily from the intent's returnUrl extra. restartMainActivity then passes it on to the web view.
 */
package com.alreren.kogamaplugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.unity3d.player.UnityPlayer;

public class MainAppUnityBridge {
    private final static String TAG = "Kogama.UnityBridge";
    /**
     * Stays null until setWebViewUrl sets it or restartMainActivity copies in the returnUrl extra;
     * once set, every later restart reuses it.
     */
    private static String overrideUrl;

    public static String getLauncherURL() {
        Intent launchIntent = UnityPlayer.currentActivity.getIntent();

        if (launchIntent == null) {
            Log.e(TAG, "getLauncherURL: launchIntent == null");
            return "no input data";
        }

        Uri data = launchIntent.getData();

        if (data == null) {
            Log.e(TAG, "getLauncherURL: launchIntent.getData() is null");
            return "no input data";
        }

        return data.getEncodedSchemeSpecificPart();
    }

    /*
     * Sets the WebView data directory suffix used by this process.
     */
    public static void setDataDirectorySuffix() {
        Log.i(TAG, "Setting Suffix.");
        // The suffix call exists only from API 28, and it has to run before this process creates
        // any WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.setDataDirectorySuffix("unity");
        }
    }

    /*
     * Reopens the web view activity when launched from it
     */

    public static void restartMainActivity() {
        Log.i(TAG,"restartMainActivity");
        try {
            // Does nothing unless the Unity activity was started with the isFromWebView extra set
            // to true.
            if (isLaunchedFromWebview()) {
                Log.i(TAG, "restartMainActivity: isLaunchedFromWebview");

                // then open the webview to continue.
                Intent startWebViewIntent = new Intent(UnityPlayer.currentActivity, KogamaWebViewActivity.class);
                startWebViewIntent.setAction(Intent.ACTION_VIEW);

                // A URL given through setWebViewUrl wins; only when none was given is the
                // returnUrl extra used, and it is then kept in the static field.
                if (overrideUrl == null)
                    overrideUrl = getReturnUrl();
                if (overrideUrl != null) {
                    startWebViewIntent.putExtra("overrideUrl", overrideUrl);
                }

                startWebViewIntent.putExtra("returningFromUnity", true);

                UnityPlayer.currentActivity.startActivity(startWebViewIntent);
            }
        }
        catch (Exception ex){
            // Any failure, such as no current activity, is logged and swallowed, so the Unity
            // caller never sees an exception.
            Log.e(TAG,"restartMainActivity", ex);
        }
    }

    public static boolean isLaunchedFromWebview() {
        return UnityPlayer.currentActivity.getIntent().getBooleanExtra("isFromWebView", false);
    }

    public static String getAdConsentString() {
        return UnityPlayer.currentActivity.getIntent().getStringExtra("ad_consent");
    }

    private static String getReturnUrl() {
        return UnityPlayer.currentActivity.getIntent().getStringExtra("returnUrl");
    }

    public static void setWebViewUrl(String url) {
        Log.i(TAG, "overrideUrl: " + url);
        overrideUrl = url;
    }

    public static String getRegionUrl() {
        return KogamaPluginData.getRegionUrl(UnityPlayer.currentActivity.getPackageName());
    }

    public static void initializeAds(final OnInitializationCompleteListener adsPluginCallback)
    {
        Log.i(TAG, "initializeAds from android");

        MobileAds.initialize(UnityPlayer.currentActivity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.i(TAG, "Initialization " + initializationStatus.toString());
                // The SDK may report completion after the activity has gone or while the screen is
                // off; in either case the caller's listener is never invoked.
                if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isDestroyed())
                {
                    PowerManager powerManager = (PowerManager) UnityPlayer.currentActivity.getSystemService(Context.POWER_SERVICE);

                    if (powerManager.isScreenOn()){
                        adsPluginCallback.onInitializationComplete(initializationStatus);
                    }
                    else{
                        Log.i(TAG, "Did not initialize as screen was off");
                    }
                }
                else{
                    Log.i(TAG, "Was destroyed before callback");
                }
            }
        });
    }
}
