// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which can't be had here. There is
// no ad service: initializing only reports back on the main looper, and the request
// configuration is kept for the requests that follow.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static InitializationStatus initializationStatus;
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initializationStatus = new InitializationStatus();
            listener.onInitializationComplete(initializationStatus);
        });
    }

    /** Null until initialize has reported back. */
    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
