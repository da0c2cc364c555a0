// Stand-in for Google Play billing (com.android.billingclient.api): which products to describe.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final String type;
    final List<String> skusList;

    private SkuDetailsParams(String type, List<String> skusList) {
        this.type = type;
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String type;
        private List<String> skusList = new ArrayList<>();

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        /**
         * Builds without type or list here; Play Billing's build throws when either is unset.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(type, skusList);
        }
    }
}
