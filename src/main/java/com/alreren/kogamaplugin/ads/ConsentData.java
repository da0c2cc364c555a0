package com.alreren.kogamaplugin.ads;

/**
 * The ad consent values read from the page's cookies; all false means no consent.
 */
public class ConsentData {
    public boolean hasConsented = false;
    public boolean isAmerican = false;
    public boolean isEuropean = false;
    public boolean isChild = false;

    @Override
    public String toString() {
        return "ConsentData{hasConsented=" + hasConsented + ", isAmerican=" + isAmerican
                + ", isEuropean=" + isEuropean + ", isChild=" + isChild + "}";
    }
}
