// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a banner's events.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }

    public void onAdSwipeGestureClicked() {
    }

    public void onAdClosed() {
    }
}
