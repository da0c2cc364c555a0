// Stand-in for Google Play billing (com.android.billingclient.api): a product of the catalog.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    /**
     * Takes fields here; Play Billing builds SkuDetails from a JSON string.
     */
    SkuDetails(String sku, String type, String priceCurrencyCode, long priceAmountMicros) {
        this.sku = sku;
        this.type = type;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
