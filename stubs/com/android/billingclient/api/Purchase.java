// Stand-in for Google Play billing (com.android.billingclient.api): a purchase, read from its
// JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public static class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(json.optString("obfuscatedAccountId", null));
    }

    /**
     * Reads only productId, so a purchase without it gives one empty string; Google Play billing
     * also reads a productIds array.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(json.optString("productId"));
        return skus;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
