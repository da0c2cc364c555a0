/*
 * Manages a single adaptive banner ad view. Setup must come first: it starts the SDK, marks
 * mobileAdsAreReady and looks up the banner unit for the package. initialize then reads consent
 * flags from the cookies of a web URL and applies them globally through the SDK request
 * configuration. It then builds the banner in the given layout and loads it. After that,
 * orientation changes and RefreshAdView replace the banner by destroying the old view, creating a
 * fresh one and loading a new ad.
 */
package com.alreren.kogamaplugin.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.alreren.kogamaplugin.KogamaPluginData;

import java.util.HashSet;

public class AdManager {
    private final static String TAG = "Kogama.ads.AdManager";

    /**
     * Set once the SDK reports readiness, either straight away in Setup or from its initialization
     * callback; initialize does nothing while this is false.
     */
    public Boolean mobileAdsAreReady = false;

    private ConsentAndCompliance consentAndCompliance = new ConsentAndCompliance();
    /**
     * Empty until Setup fills it from the package name.
     */
    private String bannerAdUnit = "";

    // set by first orientation call
    private int orientation = -1;

    /**
     * Becomes true only in initialize and gates HandleOrientationChange.
     */
    public Boolean isInitialized = false;

    /**
     * Holds at most one banner; it is null before the first createAdView and after a successful
     * destroyAdView.
     */
    private AdView adView;



    public void Setup(Context context){
        try {
            // If the SDK already answers without throwing, ads are treated as ready at once; any
            // exception here is ignored, and readiness then waits for the callback below.
            InitializationStatus initializationStatus = MobileAds.getInitializationStatus();

            String status = "Status was null";

            if (initializationStatus != null) {
                status = initializationStatus.toString();
            }

            Log.i(TAG, "Initialization: " + status);
            mobileAdsAreReady = true;
        }
        catch(Exception ex)
        {

        }

        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.i(TAG, "Initialization: " + initializationStatus);
                mobileAdsAreReady = true;
            }
        });

        bannerAdUnit = KogamaPluginData.BannerAdUnit(context.getPackageName());
    }

    public void HandleOrientationChange(final int newOrientation, final ViewGroup viewGroup)
    {
        if (!isInitialized)
            return;

        // Example: after initialize with orientation 1, a call with 1 is ignored, while a call
        // with 2 stores 2 and rebuilds the banner.
        if (orientation == newOrientation)
            return;

        orientation = newOrientation;

        RefreshAdView(viewGroup);
    }

    public void RefreshAdView(final ViewGroup viewGroup)
    {
        // remove last ad view
        if (adView != null)
            destroyAdView();

        // The new view goes into whatever group is passed, which need not be the one that held the
        // old view.
        createAdView(viewGroup);

        loadAd();
    }

    private AdSize getAdSize(Context context) {
        // Determine the screen width (less decorations) to use for the ad width.
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;

            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            // Converts pixels to a density-independent width, truncated: 1080 px at density 2.625
            // gives 411.
            int adWidth = (int) (widthPixels / density);

            // Get adaptive ad size and return for setting on the ad view.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        }

        // Without an Activity there is no window to measure, so the fixed smart banner size is
        // used.
        return AdSize.SMART_BANNER;
    }

    private void createAdView(final ViewGroup viewGroup)
    {
        LinearLayout.LayoutParams adViewLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,	// width
                        LinearLayout.LayoutParams.WRAP_CONTENT	// height
                );

        // Create a new ad view
        Context context = viewGroup.getContext();

        adView = new AdView(context);
        adView.setAdSize(getAdSize(context));
        adView.setAdUnitId(bannerAdUnit);
        adView.setLayoutParams(adViewLayoutParams);
        adView.setClickable(true);

        // The view is added before any ad loads, and the listener below only logs, so a failed
        // load leaves the empty view in place.
        viewGroup.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                switch (loadAdError.getCode()) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        Log.e(TAG, "onAdFailedToLoad. ERROR_CODE_INTERNAL_ERROR");
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        Log.e(TAG, "onAdFailedToLoad. ERROR_CODE_INVALID_REQUEST");
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        Log.e(TAG, "onAdFailedToLoad. ERROR_CODE_NETWORK_ERROR");
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        Log.e(TAG, "onAdFailedToLoad. ERROR_CODE_NO_FILL");
                        break;
                    default:
                        Log.e(TAG, "onAdFailedToLoad. Error code unknown " + loadAdError.getCode() );
                        break;
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "onAdOpened");
            }


            @Override
            public void onAdClicked() {
                Log.d(TAG, "onAdClicked");
            }


            @Override
            public void onAdImpression() {
                Log.d(TAG, "onAdImpression");
            }

            @Override
            public void onAdSwipeGestureClicked() {
                Log.d(TAG, "onAdSwipeGestureClicked");
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "onAdClosed");
            }
        });
    }

    public void destroyAdView()
    {
        if (adView == null)
            return;

        try {
            ViewGroup parentView = (ViewGroup) adView.getParent();

            // If any step throws, the exception is logged and adView keeps its old reference.
            parentView.removeView(adView);

            adView.destroy();

            adView = null;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception in AdManager.destroyAdView", ex);
        }
    }

    public void initialize(String url, final ViewGroup layout, final int orientation) {
        // Returns silently while the SDK is not ready, leaving isInitialized false, so orientation
        // changes are ignored as well.
        if (!mobileAdsAreReady)
            return;

        Log.i(TAG, "initialize");

        isInitialized = true;

        this.orientation = orientation;

        // Starts from the no-argument ConsentData, so any failure in handleConsent, including a
        // missing cookie, falls back to those defaults.
        ConsentData consentData = new ConsentData();
        try {
            consentData = handleConsent(url);
        }
        catch (Exception e)
        {
            Log.e(TAG, "failed to get consent data. Will use default no consent.", e);
        }

        // Replaces the default compliance object; the request configuration and the first ad load
        // below both read it.
        consentAndCompliance = new ConsentAndCompliance(consentData);

        // configure ad with consent options.
        setupRequestConfiguration();

        // create ad view and load the ad
        createAdView(layout);
        loadAd();
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Requires createAdView to have run first; both callers make this call right after
        // creating the view.
        adView.loadAd(adRequest);
    }

    private void setupRequestConfiguration()
    {
        RequestConfiguration requestConfiguration = createRequestConfiguration();

        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    private RequestConfiguration createRequestConfiguration()
    {
        // Starts from the SDK's current global configuration and sets each tag that applies to 1;
        // when neither applies, the configuration is copied unchanged, so tags set earlier stay in
        // force.
        if (consentAndCompliance.DoTagForChildDirectedTreatment() && consentAndCompliance.TagForUnderAgeOfConsent())
        {
            return MobileAds.getRequestConfiguration().
                    toBuilder().setTagForChildDirectedTreatment(1).
                    setTagForUnderAgeOfConsent(1).
                    build();
        }
        else  if (consentAndCompliance.DoTagForChildDirectedTreatment())
        {
            return MobileAds.getRequestConfiguration().
                    toBuilder().setTagForChildDirectedTreatment(1).
                    build();
        }
        else  if (consentAndCompliance.TagForUnderAgeOfConsent())
        {
            return MobileAds.getRequestConfiguration().
                    toBuilder().setTagForUnderAgeOfConsent(1).
                    build();
        }

        return MobileAds.getRequestConfiguration().toBuilder().build();
    }

    private ConsentData handleConsent(String url) throws Exception {
        // When there are no cookies for the URL this is null, the split below throws, and
        // initialize falls back to the default consent.
        String cookieStr = CookieManager.getInstance().getCookie(url);

        ConsentData consentData = new ConsentData();

        // expect 4 keys to be set: ad_consent (java Boolean), is_american (java Boolean), is_european (java Boolean) and is_child (java Boolean)
        final String adConsentKey = "ad_consent";
        final String isAmericanKey = "is_american";
        final String isEuropeanKey = "is_european";
        final String isChildKey = "is_child";

        final String KEY_VALUE_SEPARATOR = "=";   // java Boolean is "false" or "true" for these values.
        final String COOKIE_DELIM = ";"; // expect cookies to be delimited with this char.

        // For each token in the cookieStr
        String[] tokens = cookieStr.split(COOKIE_DELIM);

        // extract each consent value
                
        HashSet<String> keys = new HashSet<>();

        for (String token : tokens) {
            // Keys are matched with contains, so the space after each ';' does not matter. A
            // matching token without '=' has no pair[1] and throws, which initialize treats as
            // failed consent. Boolean.valueOf gives true only for "true", in any letter case.
            String[] pair = token.split(KEY_VALUE_SEPARATOR);

            Log.d(TAG,"key: " + pair[0]);

            if (pair[0].contains(adConsentKey)) {
                consentData.hasConsented = Boolean.valueOf(pair[1]).booleanValue();
                keys.add(adConsentKey);
            } else if (pair[0].contains(isAmericanKey)) {
                consentData.isAmerican = Boolean.valueOf(pair[1]).booleanValue();
                keys.add(isAmericanKey);
            } else if (pair[0].contains(isEuropeanKey)) {
                consentData.isEuropean = Boolean.valueOf(pair[1]).booleanValue();
                keys.add(isEuropeanKey);
            } else if (pair[0].contains(isChildKey)) {
                consentData.isChild = Boolean.valueOf(pair[1]).booleanValue();
                keys.add(isChildKey);
            }
        }

        // The set counts distinct keys, so a repeated key counts only once; "ad_consent=true;
        // is_american=false; is_european=true; is_child=false" finds all four and sets
        // hasConsented and isEuropean to true.
        if (keys.size() != 4)
            throw new Exception("Did not find all consent keys in cookie.");

        Log.d(TAG, consentData.toString());

        return consentData;
    }
}
