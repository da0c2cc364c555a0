/*
 * Connects to the Play Billing service, loads price details for this package's block of
 * subscription and gold SKUs, and then queries the purchases it already holds. Each purchase,
 * whether it comes from that query or from a finished purchase flow, is checked against the
 * package's public key and posted to the region's purchase web service on a background thread.
 * Purchases the service accepts are then consumed at Google Play, and the web view is sent to the
 * buyer's profile page. When any purchase is a subscription, a user-state fetch also runs, and it
 * calls back into HandleSubscriber. A progress dialog is shown from launch until a cancel, an
 * error or the end of consumption.
 */
package com.alreren.kogamaplugin;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.alreren.kogamaplugin.paymentutil.IabKogamaResult;
import com.alreren.kogamaplugin.paymentutil.Security;
import com.alreren.kogamaplugin.paymentutil.UserState;
import com.alreren.kogamaplugin.paymentutil.UserStateFetch;
import com.alreren.kogamaplugin.simpleui.KogamaProgressDialog;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Activity passed in serves as the billing context, as the source of the package name that
 * picks the SKU block, keys and URLs, and as the target for toasts and page loads.
 */
public class InAppBillingManager implements UserStateFetch.IContinuePurchaseFlow, LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener,
        PurchasesResponseListener, ConsumeResponseListener {
    private static final String TAG = "Kogama.IABManager";
    private KogamaWebViewActivity kogamaWebViewActivity = null;
    private BillingClient billingClient;
    /**
     * Maps a package name to the start index of its three entries in LIST_OF_SUB_SKUS; the package
     * name must be one of the keys, because a missing key gives null, and unboxing null throws in
     * the query methods.
     */
    private static final Map<String, Integer> subSkuOffset;
    private static final Map<String, Integer> inappSkuOffset;
    /**
     * Block size in LIST_OF_SUB_SKUS; each block is one package's monthly, quarterly and annual
     * entries.
     */
    private static final int SubsPerSilo = 3;

    /**
     * Block size in LIST_OF_INAPP_SKUS; each block is one package's gold_02 through gold_08
     * entries.
     */
    private static final int InappsPerSilo = 7;

    static {
        Map<String, Integer> tempSubMap = new HashMap<>();
        // The dev and test packages share offset 0, so they query the same block as
        // com.alreren.brkogama.
        tempSubMap.put("com.alreren.devkogama", 0);
        tempSubMap.put("com.alreren.testkogama", 0);
        // Third block: offset 3 * 2 = 6, so the subscription query uses subList(6, 9), the last
        // three entries.
        tempSubMap.put("com.alreren.friends_kogama", SubsPerSilo * 2);
        tempSubMap.put("com.alreren.brkogama", SubsPerSilo * 0);
        // Offset 3 selects subList(3, 6), the middle block of subscription SKUs.
        tempSubMap.put("com.alreren.kogama", SubsPerSilo);
        subSkuOffset = tempSubMap;
    }

    static {
        Map<String, Integer> tempInappMap = new HashMap<>();
        // Same layout as the subscription map with blocks of seven: offsets 0, 7 and 14 select
        // subList(0, 7), subList(7, 14) and subList(14, 21).
        tempInappMap.put("com.alreren.devkogama", 0);
        tempInappMap.put("com.alreren.testkogama", 0);
        tempInappMap.put("com.alreren.friends_kogama", InappsPerSilo * 2);
        tempInappMap.put("com.alreren.brkogama", InappsPerSilo * 0);
        tempInappMap.put("com.alreren.kogama", InappsPerSilo);
        inappSkuOffset = tempInappMap;
    }

    /**
     * Holds at most one dialog; AddProgressDialog replaces it and RemoveProgressDialog clears it
     * to null.
     */
    private KogamaProgressDialog kogamaProgressDialog = null;

    /**
     * Receives each list passed to processPurchases, including null, before any verification or
     * network step.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<List<Purchase>>();

    /**
     * Set when subscription details arrive; cleared and acted on only when a purchase query
     * returns an empty list, which then starts the subscription purchase query.
     */
    private boolean subPurchaseQueryPending = false;

    /**
     * The order matters: subSkuOffset indexes into this list in blocks of SubsPerSilo, and
     * processPurchases and consumeKoGaMaExecute use membership in it to tell subscriptions from
     * gold items.
     */
    private final static List<String> LIST_OF_SUB_SKUS = Collections.unmodifiableList(new ArrayList<String>() {{
        add("com.alreren.brkogama.subscription_tier01_monthly");
        add("com.alreren.brkogama.subscription_tier01_quarterly");
        add("com.alreren.brkogama.subscription_tier01_annual");

        add("com.alreren.kogama.subscription_tier01_monthly");
        add("com.alreren.kogama.subscription_tier01_quarterly");
        add("com.alreren.kogama.subscription_tier01_annual");

        add("com.alreren.friends_kogama.subscription_tier01_monthly");
        add("com.alreren.friends_kogama.subscription_tier01_quarterly");
        add("com.alreren.friends_kogama.subscription_tier01_annual");
    }});

    /**
     * Indexed by inappSkuOffset in blocks of InappsPerSilo; consumeKoGaMaExecute also looks SKUs
     * up here to price non-subscription items.
     */
    private final static List<String> LIST_OF_INAPP_SKUS = Collections.unmodifiableList(new ArrayList<String>() {{
        add("com.alreren.brkogama.gold_02");
        add("com.alreren.brkogama.gold_03");
        add("com.alreren.brkogama.gold_04");
        add("com.alreren.brkogama.gold_05");
        add("com.alreren.brkogama.gold_06");
        add("com.alreren.brkogama.gold_07");
        add("com.alreren.brkogama.gold_08");

        add("com.alreren.kogama.gold_02");
        add("com.alreren.kogama.gold_03");
        add("com.alreren.kogama.gold_04");
        add("com.alreren.kogama.gold_05");
        add("com.alreren.kogama.gold_06");
        add("com.alreren.kogama.gold_07");
        add("com.alreren.kogama.gold_08");

        add("com.alreren.friends_kogama.gold_02");
        add("com.alreren.friends_kogama.gold_03");
        add("com.alreren.friends_kogama.gold_04");
        add("com.alreren.friends_kogama.gold_05");
        add("com.alreren.friends_kogama.gold_06");
        add("com.alreren.friends_kogama.gold_07");
        add("com.alreren.friends_kogama.gold_08");
    }});

    /**
     * Creating the manager starts the billing connection at once, so onBillingSetupFinished may
     * call back before the caller does anything else.
     */
    public InAppBillingManager(KogamaWebViewActivity kogamaWebViewActivity) {
        this.kogamaWebViewActivity = kogamaWebViewActivity;
        Log.d(TAG, "Starting setup.");
        subPurchaseQueryPending = false;
        initialize();
    }

    public void initialize() {
        // Pending purchases are enabled, and this object receives purchase updates through
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(kogamaWebViewActivity).enablePendingPurchases()
                .setListener(this)
                .build();
        // The connection result arrives at onBillingSetupFinished, or at
        // onBillingServiceDisconnected if the link drops.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs; nothing here restarts the connection.
        Log.d(TAG, "Billing Service Disconnected.");
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        switch (responseCode) {
            // Only a successful setup starts the two detail queries, and the rest of the chain
            // (purchase queries and consumption) hangs off their replies; any other code leaves
            // the manager idle.
            case BillingResponseCode.OK:
                querySubSkuDetails();
                queryInAppSkuDetails();
                break;
            default:
                break;
        }
    }

    /**
     * Sends only this package's block, e.g. offset 3 requests subList(3, 6); the reply goes to
     * onSkuDetailsResponse.
     */
    public void querySubSkuDetails() {
        Log.d(TAG, "querySubSkuDetails");
        final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(LIST_OF_SUB_SKUS.subList(subSkuOffset.get(kogamaWebViewActivity.getPackageName()),
                                        subSkuOffset.get(kogamaWebViewActivity.getPackageName()) + SubsPerSilo))
                .build();
        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * With offset 7 this requests the seven SKUs from subList(7, 14); the reply also goes to
     * onSkuDetailsResponse, which tells the two replies apart by SKU type.
     */
    public void queryInAppSkuDetails() {
        Log.d(TAG, "queryInAppSkuDetails");
        final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(LIST_OF_INAPP_SKUS.subList(inappSkuOffset.get(kogamaWebViewActivity.getPackageName()),
                        inappSkuOffset.get(kogamaWebViewActivity.getPackageName()) + InappsPerSilo))
                .build();
        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, this);
    }

    /**
     * Logs when the client is not ready but still issues the query; the reply arrives at
     * onQueryPurchasesResponse.
     */
    public void querySubPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: SUBS");
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this);
    }

    /**
     * Started from onSkuDetailsResponse once gold details are stored, so prices are available when
     * the purchases found are sent on.
     */
    public void queryInappPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: InAPP");
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    /**
     * Each map is keyed by SKU string and replaced whole by each details reply; they stay null
     * until the first successful reply, and the launch methods and consumeKoGaMaExecute read them
     * with getValue().
     */
    public MutableLiveData<Map<String, SkuDetails>> subSkusWithSkuDetails = new MutableLiveData<>();
    public MutableLiveData<Map<String, SkuDetails>> inappSkusWithSkuDetails = new MutableLiveData<>();


    /**
     * Both detail queries share this callback; a successful reply is split by the type of its
     * first element and stored in one of the two LiveData maps.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Log.wtf(TAG, "onSkuDetailsResponse");
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if (skuDetailsList == null) {
                    Log.e(TAG, "onSkuDetailsResponse: " +
                            "Found null SkuDetails. " +
                            "Check to see if the SKUs you requested are correctly published " +
                            "in the Google Play Console.");
                } else {
                    // A fresh map is posted each time, so the stored map holds only the SKUs in
                    // this reply.
                    Map<String, SkuDetails> newSkuList = new HashMap<>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.i(TAG,"newSKU added: " + skuDetails.getSku());
                        newSkuList.put(skuDetails.getSku(), skuDetails);
                    }

                    Log.i(TAG,"is list empty : " + skuDetailsList.isEmpty()
                            + " and what type is the first element : "
                            + (skuDetailsList.isEmpty() ? "none" : skuDetailsList.get(0).getType()));

                    // An empty list falls to the else branch, so it is stored as an empty
                    // subscription map and still sets subPurchaseQueryPending.
                    if (!skuDetailsList.isEmpty() && skuDetailsList.get(0).getType().equals(BillingClient.SkuType.INAPP)) {
                        inappSkusWithSkuDetails.postValue(newSkuList);
                        Log.i(TAG,"adding: " + skuDetailsList.size() + " to inapplist");
                        //after we get the in-app SKU details we want to query the inapp purchases
                        queryInappPurchases();
                    } else {
                        // The subscription purchase query is not started here; it waits for an
                        // empty reply in onQueryPurchasesResponse.
                        subSkusWithSkuDetails.postValue(newSkuList);
                        Log.i(TAG,"adding: " + skuDetailsList.size() + " to sublist");
                        subPurchaseQueryPending = true;
                    }
                }
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingResponseCode.DEVELOPER_ERROR:
            case BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // These response codes are not expected.
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Handles replies to both purchase queries, and the response code is not checked. If
     * subscription details arrived before the gold query comes back empty, the subscription query
     * runs next; if the gold list is not empty, it is processed and the subscription query is not
     * started from here.
     */
    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        Log.wtf(TAG, "onQueryPurchasesResponse");
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        if (list.isEmpty()) {
            Log.wtf(TAG, "onPurchasesUpdated: Empty Billing list");
            // Clearing the flag before querying means a second empty reply (the subscription reply
            // itself) does not query again.
            if (subPurchaseQueryPending) {
                subPurchaseQueryPending = false;
                querySubPurchases();
            }
            return;
        }
        processPurchases(list);
    }

    /**
     * Handles the result of a purchase flow started by the launch methods; only OK moves on to
     * processing, and every other code just closes the progress dialog.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if(billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s",
                responseCode, debugMessage));
        switch (responseCode) {
            case BillingResponseCode.OK:
                // A null list with OK still goes to processPurchases, which posts null and stops
                // there.
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(purchases);
                }
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                RemoveProgressDialog();
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                RemoveProgressDialog();
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                RemoveProgressDialog();
                break;
            default:
                RemoveProgressDialog();
        }
    }

    /**
     * Posts the list, then for a non-null list checks for subscription SKUs and sends every
     * purchase in it to the purchase service. A null or empty list reaches no network step.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if (purchasesList != null) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // This check always returns false as written, so every call posts and processes its list.
        if (isUnchangedPurchaseList(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        purchases.postValue(purchasesList);

        if (purchasesList != null) {
            String profileId = "";
            // isSubfound becomes true if any SKU of any purchase is in LIST_OF_SUB_SKUS; profileId
            // ends as the account ID of the last purchase in the list.
            boolean isSubfound = false;
            if (purchasesList != null) {
                for (int purchasesIndex = 0; purchasesIndex < purchasesList.size(); purchasesIndex++) {
                    // This is the account ID set from the payload's profile ID in the launch
                    // methods, which is why it is parsed as an integer below.
                    profileId = purchasesList.get(purchasesIndex).getAccountIdentifiers().getObfuscatedAccountId();
                    ArrayList<String> skus = purchasesList.get(purchasesIndex).getSkus();
                    for (int j = 0; j < skus.size(); j++) {
                        for (int skuCheckIndex = 0; skuCheckIndex < LIST_OF_SUB_SKUS.size(); skuCheckIndex++) {
                            if (LIST_OF_SUB_SKUS.get(skuCheckIndex).equals(skus.get(j))) {
                                isSubfound = true;
                            }
                        }
                    }
                }
            }
            if (isSubfound) {
                Log.wtf(TAG, "processPurchases: A Sub");
                // Integer.parseInt throws NumberFormatException if the stored ID is not a decimal
                // integer; on success the fetch calls HandleSubscriber through the
                // IContinuePurchaseFlow interface.
                UserStateFetch.DoAsyncUserStateFetch(Integer.parseInt(profileId),
                        purchasesList,
                        kogamaWebViewActivity.getApplicationContext(),
                        this);
            } else {
                Log.wtf(TAG, "processPurchases: NOt a Sub");
            }
            String purchaseurl = getKogamaRegionPurchaseRequestUrl();
            Log.wtf(TAG, "processPurchases calling consumeKogamaInternal with " + purchaseurl);
            // All purchases go in one batch, subscriptions and gold alike; the multi listener
            // later consumes the accepted ones at Google Play. Only one batch may be in flight,
            // because a second call throws from flagStartAsync.
            consumeKogamaInternal(purchasesList, purchaseurl, null, this.mConsumeMultiKogamaFinishedListener);
        }
    }

    /**
     * Always reports a change, so no list is filtered out.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        return false;
    }

    /**
     * Callback from the user-state fetch started in processPurchases; it switches ads for the
     * subscriber and shows the user's name unless the Activity is closing.
     */
    @Override
    public void HandleSubscriber(UserState userState, List<Purchase> purchases) {
        this.kogamaWebViewActivity.UpdateAdsForSubscriber();
        if (!this.kogamaWebViewActivity.isFinishing()) {
            Toast.makeText(kogamaWebViewActivity.getApplicationContext(), "Subscription is active for: " + userState.getUserName(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The region is chosen by package name and resolved by KogamaPluginData.
     */
    private String getKogamaRegionPurchaseRequestUrl() {
        return KogamaPluginData.getRegionPurchaseUrl(kogamaWebViewActivity.getPackageName());
    }

    /**
     * The m-prefixed fields track one async operation at a time for flagStartAsync and
     * flagEndAsync; mDebugLog starts false, so logDebug prints nothing unless it is set.
     */
    boolean mDebugLog = false;
    String mDebugTag = "InAppBillingMnager";
    boolean mSetupDone = false;
    /**
     * Listener callbacks are skipped when this is true; nothing shown here sets it.
     */
    boolean mDisposed = false;
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    /**
     * Verifies each purchase and reports it to the Kogama purchase service on a background thread,
     * then notifies the listeners on the calling thread.
     * @param purchases The list of the purchases to consume.
     * @param purchaseRequestUrl The URL of the Kogama purchase web service.
     * @param singleListener The listener to notify when the consumption ends with single purchase.
     * @param multiListener The listener to notify when the consumption ends with multi purchases.
     */
    private void consumeKogamaInternal(final List<Purchase> purchases,
                                     final String purchaseRequestUrl,
                                     final OnConsumeKogamaFinishedListener singleListener,
                                     final OnConsumeKogamaMultiFinishedListener multiListener) {
        Log.d(TAG, "Consume kogama internal with " + purchases.size() + " purchases");
        // new Handler() binds to the calling thread's Looper, so the listeners below run back on
        // the thread that started the batch, which must have a Looper.
        final Handler handler = new Handler();
        // Throws IllegalStateException if a previous batch has not yet reached flagEndAsync,
        // before any thread is started.
        flagStartAsync("consumeKogama");
        new Thread(new Runnable() {
            public void run() {
                final List<IabKogamaResult> results = new ArrayList<IabKogamaResult>();
                Log.d(TAG, "Consume kogama internal 5 with " + purchases.size() + " purchases");
                // Exactly one result is added per purchase, in the same order, either the service
                // reply or a -1 result with the exception message; the multi listener relies on
                // the two lists lining up.
                for (Purchase purchase : purchases) {
                    try {
                        Log.d(TAG, "Consume kogama internal 10 " + purchase.getOrderId());
                        // Verification uses the package's public key over the purchase's original
                        // JSON and signature; a failed check is thrown and so becomes a -1 result
                        // without any network call.
                        if (!Security.verifyPurchase(KogamaPluginData.getPublicKey(kogamaWebViewActivity.getPackageName()), purchase.getOriginalJson(), purchase.getSignature())) {
                            Log.d(TAG, "Purchase signature verification FAILED for order " + purchase.getOrderId());
                            throw new Exception("Purchase signature verification failed");
                        } else {
                            IabKogamaResult kogamaResult = consumeKoGaMaExecute(
                                    purchase, purchaseRequestUrl);
                            results.add(kogamaResult);
                        }
                        Log.d(TAG, "Consume kogama internal 20");
                    } catch (Exception ex) {
                        Log.d(TAG, "Consume kogama internal 25" + ex.getMessage());
                        results.add(new IabKogamaResult(-1, ex.getMessage()));
                    }
                }
                Log.d(TAG, "Consume kogama internal 30");

                // Cleared on the worker thread before the callbacks are posted, so a new batch may
                // start while these callbacks are still queued.
                flagEndAsync();
                // The single listener reports only the first purchase and its result.
                if (!mDisposed && singleListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            singleListener.onConsumeKogamaFinished(purchases.get(0), results.get(0));
                        }
                    });
                }
                if (!mDisposed && multiListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            multiListener.onConsumeKogamaMultiFinished(purchases, results);
                        }
                    });
                }
            }
        }).start();
    }

    // kogama Consumption listener interface
    public interface OnConsumeKogamaFinishedListener {
        /**
         * Called to notify that a kogama consumption of a single purchase has finished.
         *
         * @param purchase The purchase object
         * @param result The result status of the operation
         */
        public void onConsumeKogamaFinished(Purchase purchase, IabKogamaResult result);
    }

    // Kogama Consumption listener interface with multi results
    public interface OnConsumeKogamaMultiFinishedListener {
        /**
         * Called to notify that a batch of kogama purchase has finished.
         *
         * @param purchases The list of the purchases to consume
         * @param results The result status of the operation for each purchase
         */
        public void onConsumeKogamaMultiFinished(List<Purchase> purchases, List<IabKogamaResult> results);
    }

    // Called back when the kogama consumption of a single purchase finishes
    OnConsumeKogamaFinishedListener mConsumeKogamaFinishedListener = new OnConsumeKogamaFinishedListener(){
        // On success the dialog is closed and the profile page loaded, whether or not the first
        // SKU is a subscription, since both branches do the same; on failure the result message is
        // shown as a toast.
        @Override
        public void onConsumeKogamaFinished(Purchase purchase, IabKogamaResult result){
            Log.i(TAG,"onConsumeKogamaFinished");
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            Log.d(TAG, "Result code " + result.getResponse());
            Log.d(TAG, "KogamaConsumption result " + result);
            Log.d(TAG, "End kogama consumption flow.");
            if (result.isSuccess()) {
                boolean isSub = false;
                for (int i = 0; i<LIST_OF_SUB_SKUS.size();i++) {
                    // Only the first SKU of the purchase is compared.
                    if(purchase.getSkus().get(0).equals(LIST_OF_SUB_SKUS.get(i))){
                        isSub = true;
                    }
                }
                if (isSub) {
                    RemoveProgressDialog();
                    HandlePurchaseSuccess(purchase);
                }
                else {
                    RemoveProgressDialog();
                    HandlePurchaseSuccess(purchase);
                }
            }
            else {
                // handle error
                Log.e(TAG, "Failed to kogama consume. Result: " + result);
                alert(result.getMessage());
                RemoveProgressDialog();
            }
        }
    };

    // Called back when the kogama consumption of a batch of purchases finishes;
    // successful purchases are then consumed at Google Play
    OnConsumeKogamaMultiFinishedListener mConsumeMultiKogamaFinishedListener = new OnConsumeKogamaMultiFinishedListener(){

        // Runs on the Handler's thread after a batch. Each purchase with a successful result is
        // consumed at Google Play, and each failure shows a toast. Then the dialog closes, and the
        // first success alone triggers the toast and profile-page load.
        @Override
        public void onConsumeKogamaMultiFinished(List<Purchase> purchaseList, List<IabKogamaResult> resultList) {
            Log.d(TAG, "Kogama Consumption finished. Purchase: " + purchaseList + ", result: " + resultList);
            // Mismatched sizes return early, so the dialog stays up and nothing is consumed.
            if (purchaseList.size() != resultList.size()){
                Log.e(TAG, "purchases size and results are not the same");
                return;
            }
            List<Purchase> successfulPurchaseToConsume  = new ArrayList<>();
            for (int i = 0; i < resultList.size(); i++){
                if (resultList.get(i).isSuccess()){
                    successfulPurchaseToConsume.add(purchaseList.get(i));
                    // Consumption is asynchronous; its result goes to onConsumeResponse, which
                    // only logs it.
                    consumePurchase(purchaseList.get(i));
                } else {
                    alert("Failed to kogama consume. Result: " + resultList.get(i).getMessage());
                    Log.e(TAG, "Failed to kogama consume. Result: " + resultList.get(i).getMessage());
                }
            }
            RemoveProgressDialog();
            if (successfulPurchaseToConsume.size() > 0) {
                HandlePurchaseSuccess(successfulPurchaseToConsume.get(0));
            }
        }
    };

    /**
     * A single-slot guard: mAsyncInProgress stays true from here until flagEndAsync, and a second
     * start in that window throws with both operation names.
     */
    void flagStartAsync(String operation) {
        if (mAsyncInProgress)
            throw new IllegalStateException("Can't start async operation (" +
                    operation + ") because another async operation("
                    + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Resets the slot unconditionally, even if no operation was started.
     */
    void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Writes under mDebugTag rather than TAG, and only when mDebugLog is true.
     */
    void logDebug(String msg) {
        if (mDebugLog)
            Log.d(mDebugTag, msg);
    }

    /**
     * Execute consuming
     * @param purchase The purchase to consume.
     * @param url The URL to request
     */
    private IabKogamaResult consumeKoGaMaExecute(Purchase purchase, String url) {
        // Builds the form body from the purchase and the stored price details, POSTs it to the
        // given URL and returns the HTTP status code and message. Any exception, including missing
        // price details or a network failure, becomes a -1 result with its message.
        Log.d(TAG, "Consume kogama execute : " + purchase.getOrderId());
        String SKU = "";
        String currency = "";
        String micros = "";
        try{
            // For each SKU, LIST_OF_SUB_SKUS is checked first and LIST_OF_INAPP_SKUS only if that
            // fails; a SKU in neither list adds nothing to SKU, currency or micros.
            for (int skuIndex = 0; skuIndex < purchase.getSkus().size(); skuIndex++ ) {
                Log.d(TAG, "Consume kogama execute; " + skuIndex);
                boolean isSub = false;
                for (int i = 0; i < LIST_OF_SUB_SKUS.size(); i++) {
                    if (purchase.getSkus().get(skuIndex).equals(LIST_OF_SUB_SKUS.get(i))) {
                        // With several SKUs the three fields are joined with "-", e.g. two SKUs
                        // give SKU=a-b, currency=EUR-EUR and micros=1990000-990000, where micros
                        // is the price times 1,000,000 (1.99 gives 1990000).
                        String separator = SKU.equals("") ? "" : "-";
                        SKU += (separator + purchase.getSkus().get(skuIndex));
                        currency += (separator +
                                subSkusWithSkuDetails.getValue().get(purchase.getSkus().get(skuIndex)).getPriceCurrencyCode());
                        micros += (separator +
                                subSkusWithSkuDetails.getValue().get(purchase.getSkus().get(skuIndex)).getPriceAmountMicros());
                        isSub = true;
                    }
                }
                if (!isSub) {
                    for (int i = 0; i < LIST_OF_INAPP_SKUS.size(); i++) {
                        if (purchase.getSkus().get(skuIndex).equals(LIST_OF_INAPP_SKUS.get(i))) {
                            String separator = SKU.equals("") ? "" : "-";
                            SKU += (separator + purchase.getSkus().get(skuIndex));
                            currency += (separator +
                                    inappSkusWithSkuDetails.getValue().get(purchase.getSkus().get(skuIndex)).getPriceCurrencyCode());
                            micros += (separator +
                                    inappSkusWithSkuDetails.getValue().get(purchase.getSkus().get(skuIndex)).getPriceAmountMicros());
                        }
                    }
                }
            }

            String profileIDParam = "profileID=" + purchase.getAccountIdentifiers().getObfuscatedAccountId();
            String SKUParam = "SKU=" + SKU;
            String orderIDParam = "orderID=" + purchase.getOrderId();
            String tokenParam = "token=" + purchase.getPurchaseToken();
            String currencyParam = "currency=" + currency;
            String microsParam = "micros=" + micros;
            // Values are joined as they are, with no URL encoding, into a form body of six fields
            // in a fixed order.
            String param = profileIDParam + "&" + SKUParam + "&" + orderIDParam + "&" + tokenParam + "&" + currencyParam + "&" + microsParam;
            byte[] postData = param.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            // the purchase token is left out of the log
            Log.d(TAG, "URL parameter: " + profileIDParam + "&" + SKUParam + "&" + orderIDParam + "&" + currencyParam + "&" + microsParam);

            URL requestUrl = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
            httpURLConnection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply comes back as the result code.
            httpURLConnection.setInstanceFollowRedirects( false );
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("charset", "utf-8");
            httpURLConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            httpURLConnection.setUseCaches(false);

            // The body is written before getResponseCode, which sends the request and waits for
            // the reply.
            DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
            wr.write(postData);

            // The status and message are returned as they stand; what counts as success is decided
            // by IabKogamaResult.
            int responseCode = httpURLConnection.getResponseCode();
            String responseMessage = httpURLConnection.getResponseMessage();
            return new IabKogamaResult(responseCode, responseMessage);
        } catch(Exception ex) {
            return new IabKogamaResult(-1, ex.getMessage());
        }
    }

    /**
     * Shows the progress dialog, then starts the Play purchase flow for a subscription SKU whose
     * details are already stored, tagging the purchase with the profile ID from the payload.
     * Returns the launch response code; the outcome later arrives at onPurchasesUpdated.
     */
    public int LaunchSubscriptionPurchaseFlow(Activity activity, String sku, String payload) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        AddProgressDialog();
        // Needs the subscription details reply first: before it getValue() returns null, and an
        // unknown SKU gives null details.
        SkuDetails skuDetails = subSkusWithSkuDetails.getValue().get(sku);
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(Utils.getProfileIdFromPayLoad(payload).toString())
                .build();
        // The dialog was shown before this call; it is closed by onPurchasesUpdated on cancel or
        // error, or after consumption ends.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Same as LaunchSubscriptionPurchaseFlow, but the SKU is looked up among the stored gold
     * details.
     */
    public int LaunchPurchaseFlow(Activity activity, String sku, String payload) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        AddProgressDialog();
        // The SKU must be in this package's gold block, since only that block's details were
        // requested.
        SkuDetails skuDetails = inappSkusWithSkuDetails.getValue().get(sku);
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(Utils.getProfileIdFromPayLoad(payload).toString())
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " for sku " + sku+ " " + debugMessage);
        return responseCode;
    }


    /**
     * Closes the dialog before ending the billing connection; later calls that use billingClient
     * would run on a closed client.
     */
    public void destroy() {
        RemoveProgressDialog();
        billingClient.endConnection();
    }

    /**
     * Consuming by purchase token marks the item as used at Google Play; it is called only for
     * purchases the service accepted.
     */
    void consumePurchase(Purchase purchase) {
        Log.wtf(TAG, "consumePurchase");
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(params, this);
    }

    /**
     * Only logs the response code; the purchase token is not used.
     */
    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        Log.wtf(TAG, "onConsumeResponse : " + billingResult.getResponseCode() );
    }

    /**
     * Shows a short toast unless the Activity is closing, then loads the region's profile page for
     * the purchase's account ID, e.g. the region URL followed by "profile/" and the ID.
     */
    private void HandlePurchaseSuccess(Purchase purchase) {
        Log.d(TAG, "Consumption successful. Provisioning.");

        if (!kogamaWebViewActivity.isFinishing()) {
            Toast.makeText(kogamaWebViewActivity, "Purchase successful!", Toast.LENGTH_SHORT).show();
        }

        String profileID = purchase.getAccountIdentifiers().getObfuscatedAccountId();

        String url = KogamaPluginData.getRegionUrl(kogamaWebViewActivity.getPackageName()) + "profile/" + profileID;

        kogamaWebViewActivity.loadUrl(url);
    }

    /**
     * Replace any existing progress dialog with a new one
     */
    private void AddProgressDialog() {
        // Clearing first means a repeated launch does not leave an earlier dialog on screen.
        RemoveProgressDialog();

        kogamaProgressDialog = new KogamaProgressDialog(kogamaWebViewActivity);
    }

    /**
     * Remove the existing progress dialog if there is any
     */
    private void RemoveProgressDialog() {
        // Setting the field to null makes repeated calls harmless, which matters because several
        // callbacks may call this for the same flow.
        if (kogamaProgressDialog != null) {
            kogamaProgressDialog.Remove();
            kogamaProgressDialog = null;
        }
    }

    /**
     * Skips the toast when the Activity is closing, and prefixes the message with TAG.
     */
    private void alert(String message) {
        if (kogamaWebViewActivity.isFinishing()) {
            return;
        }
        Log.d(TAG, "Showing toast dialog: " + message);
        Toast.makeText(kogamaWebViewActivity, TAG + " " + message, Toast.LENGTH_LONG).show();
    }
}
