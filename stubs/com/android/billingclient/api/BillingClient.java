// Stand-in for Google Play billing's client (com.android.billingclient.api), which can't be had
// here. It is one store on the device, shared by every client: a catalog of products that its
// caller fills, and the purchases owned until consumed. It answers unpaid: a purchase flow ends
// USER_CANCELED unless a test's own call to payNextFlow has made the next one end paid. Every
// listener is called on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextFlowPaid = false;
    private static int orderCount = 0;

    /** Puts a product in the store's catalog. */
    public static void addToCatalog(String sku, String type, String priceCurrencyCode, long priceAmountMicros) {
        catalog.put(sku, new SkuDetails(sku, type, priceCurrencyCode, priceAmountMicros));
    }

    /** A test's own call: the next purchase flow ends paid. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    /** The purchases owned and not yet consumed. */
    public static List<Purchase> ownedPurchases() {
        return Collections.unmodifiableList(owned);
    }

    /** Empties the store: no products, no purchases, unpaid. */
    public static void clearStore() {
        catalog.clear();
        owned.clear();
        nextFlowPaid = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; Play Billing's build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with a null listener here; Play Billing's build throws when no purchases-updated
         * listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Ready before the setup callback runs and never disconnected by the stub; Play Billing is
        // ready only once connected and may call onBillingServiceDisconnected.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            SkuDetails skuDetails = catalog.get(sku);
            if (skuDetails != null && skuDetails.getType().equals(params.type)) {
                found.add(skuDetails);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (catalog.get(purchase.getSkus().get(0)).getType().equals(skuType)) {
                found.add(purchase);
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails skuDetails = params.skuDetails;
        // An in-app product still owned and unconsumed can be bought again here, where Play
        // Billing answers ITEM_ALREADY_OWNED.
        if (skuDetails == null || catalog.get(skuDetails.getSku()) == null) {
            return report(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not in the catalog", null);
        }
        if (!nextFlowPaid) {
            return report(BillingResponseCode.USER_CANCELED, "Not paid", null);
        }
        nextFlowPaid = false;
        orderCount++;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + orderCount)
                    .put("productId", skuDetails.getSku())
                    .put("purchaseToken", "standin-token-" + orderCount + "-" + System.nanoTime())
                    .put("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("acknowledged", false);
            // No signature: the stand-in holds no Play key.
            Purchase purchase = new Purchase(json.toString(), "");
            owned.add(purchase);
            return report(BillingResponseCode.OK, "", Collections.singletonList(purchase));
        } catch (JSONException e) {
            return report(BillingResponseCode.ERROR, e.getMessage(), null);
        }
    }

    /**
     * Every outcome, a cancel too, is returned as well as posted; Play Billing returns OK once its
     * purchase screen is shown and gives the outcome only to onPurchasesUpdated.
     */
    private BillingResult report(int responseCode, String debugMessage, final List<Purchase> purchases) {
        final BillingResult result = new BillingResult(responseCode, debugMessage);
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        return result;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                it.remove();
                responseCode = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(responseCode, "");
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }
}
