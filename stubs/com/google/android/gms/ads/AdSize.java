// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a banner's size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as asked, about a sixth as high, within 50 to 90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, width / 6)));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
