// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the tags every ad request carries.
package com.google.android.gms.ads;

/**
 * Keeps only the child-directed and under-age tags, -1 unless set; the library's class also
 * carries test device ids and a maximum content rating.
 */
public class RequestConfiguration {
    public static final int TAG_UNSPECIFIED = -1;

    private final int tagForChildDirectedTreatment;
    private final int tagForUnderAgeOfConsent;

    private RequestConfiguration(int tagForChildDirectedTreatment, int tagForUnderAgeOfConsent) {
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public int getTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }

    public Builder toBuilder() {
        return new Builder()
                .setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
                .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent);
    }

    public static class Builder {
        private int tagForChildDirectedTreatment = TAG_UNSPECIFIED;
        private int tagForUnderAgeOfConsent = TAG_UNSPECIFIED;

        public Builder setTagForChildDirectedTreatment(int tag) {
            tagForChildDirectedTreatment = tag;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(tagForChildDirectedTreatment, tagForUnderAgeOfConsent);
        }
    }
}
