/*
 * Hands a user-state fetch result back to the purchase flow. The fetch side calls
 * OnUserFetchResult, which posts to the main looper, so HandleSubscriber runs on the main thread
 * with the purchases captured at construction.
 */
package com.alreren.kogamaplugin.paymentutil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Receives the user state from the fetch thread and hands it on on the main thread.
 */
public class OnUserFetchResultCallbackListener {
    private static final String TAG = "Kogama.OnUserFetchResult";

    private final UserStateFetch.IContinuePurchaseFlow continuePurchaseFlow;
    private final List<Purchase> purchaseList;
    private final Context context;

    public OnUserFetchResultCallbackListener(UserStateFetch.IContinuePurchaseFlow continuePurchaseFlow,
                                             List<Purchase> purchaseList, Context context) {
        this.continuePurchaseFlow = continuePurchaseFlow;
        this.purchaseList = purchaseList;
        this.context = context;
    }

    public void OnUserFetchResult(final UserState userState) {
        // A Handler bound to the main looper can be posted to from any thread. The result runs
        // after whatever the main thread has already queued.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // A null state means the fetch failed, and the purchase flow stops here.
                if (userState == null) {
                    Log.e(TAG, "User state fetch failed for " + context.getPackageName());
                    return;
                }
                // A throw inside the posted runnable would crash the main thread, so exceptions
                // are only logged.
                try {
                    continuePurchaseFlow.HandleSubscriber(userState, purchaseList);
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected exception", e);
                }
            }
        });
    }
}
