// Stand-in for Google Play billing (com.android.billingclient.api): a listener the client calls
// on the main looper.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
