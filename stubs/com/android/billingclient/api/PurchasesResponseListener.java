// Stand-in for Google Play billing (com.android.billingclient.api): a listener the client calls
// on the main looper.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
