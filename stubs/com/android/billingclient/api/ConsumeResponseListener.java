// Stand-in for Google Play billing (com.android.billingclient.api): a listener the client calls
// on the main looper.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
