package com.alreren.kogamaplugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for each package the plug-in is built into. The package name picks the row, as in
 * InAppBillingManager's SKU maps; a package missing here has no row, so its getters throw
 * NullPointerException.
 */
public class KogamaPluginData {

    private static class Row {
        final String regionUrl;
        final String purchaseUrl;
        final String forceUpdateUrl;
        final String userStatusUrl;
        final String publicKey;
        final String bannerAdUnit;
        final boolean debugEnabled;

        Row(String regionUrl, String purchaseUrl, String forceUpdateUrl, String userStatusUrl,
            String publicKey, String bannerAdUnit, boolean debugEnabled) {
            this.regionUrl = regionUrl;
            this.purchaseUrl = purchaseUrl;
            this.forceUpdateUrl = forceUpdateUrl;
            this.userStatusUrl = userStatusUrl;
            this.publicKey = publicKey;
            this.bannerAdUnit = bannerAdUnit;
            this.debugEnabled = debugEnabled;
        }
    }

    private static final Map<String, Row> rows;

    static {
        Map<String, Row> tempRows = new HashMap<>();
        // The dev and test packages use the game servers on this machine. The region URL ends
        // with "/"; the force update URL has no scheme; the user status URL is a MessageFormat
        // pattern with {0} for the profile id. Play licence keys and ad unit ids are the
        // publisher's and stay empty here, as do the publisher's server addresses.
        String local = "localhost:8642/";
        Row localServers = new Row("http://" + local, "http://" + local + "purchase",
                local + "forceupdate", "http://" + local + "userstatus/{0}", "", "", true);
        Row publisherOnly = new Row("", "", "", "", "", "", false);
        tempRows.put("com.alreren.devkogama", localServers);
        tempRows.put("com.alreren.testkogama", localServers);
        tempRows.put("com.alreren.friends_kogama", publisherOnly);
        tempRows.put("com.alreren.brkogama", publisherOnly);
        tempRows.put("com.alreren.kogama", publisherOnly);
        rows = tempRows;
    }

    public static String getRegionUrl(String packageName) {
        return rows.get(packageName).regionUrl;
    }

    public static String getRegionPurchaseUrl(String packageName) {
        return rows.get(packageName).purchaseUrl;
    }

    public static String getRegionForceUpdateUrl(String packageName) {
        return rows.get(packageName).forceUpdateUrl;
    }

    public static String getUserStatusUrl(String packageName) {
        return rows.get(packageName).userStatusUrl;
    }

    public static String getPublicKey(String packageName) {
        return rows.get(packageName).publicKey;
    }

    public static String BannerAdUnit(String packageName) {
        return rows.get(packageName).bannerAdUnit;
    }

    public static boolean isDebugEnabled(String packageName) {
        return rows.get(packageName).debugEnabled;
    }

    /**
     * The page shown offline or after a page error; its link reloads the region's m/ page.
     */
    public static String getRefreshHtml(String packageName) {
        return "<html><body style=\"background:#000;color:#fff;text-align:center\">"
                + "<p>The page could not be loaded.</p>"
                + "<a style=\"color:#39f\" href=\"" + getRegionUrl(packageName) + "m/\">Refresh</a>"
                + "</body></html>";
    }
}
