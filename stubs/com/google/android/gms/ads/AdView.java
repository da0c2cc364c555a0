// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the banner view. There is no ad
// server, so every load reports ERROR_CODE_NO_FILL to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class AdView extends ViewGroup {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad server"));
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
