package com.alreren.kogamaplugin.ads;

/**
 * Which request tags the consent asks for: child-directed treatment for a child in America,
 * under the age of consent for a child in Europe.
 */
public class ConsentAndCompliance {
    private final ConsentData consentData;

    public ConsentAndCompliance() {
        this(new ConsentData());
    }

    public ConsentAndCompliance(ConsentData consentData) {
        this.consentData = consentData;
    }

    public boolean DoTagForChildDirectedTreatment() {
        return consentData.isChild && consentData.isAmerican;
    }

    public boolean TagForUnderAgeOfConsent() {
        return consentData.isChild && consentData.isEuropean;
    }
}
