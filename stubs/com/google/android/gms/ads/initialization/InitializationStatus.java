// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization): the state after
// initializing; with no ad service there are no adapters to report.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus: stand-in, no adapters";
    }
}
