/*
 * Robolectric tests of the app's in-app purchases, driven as a page drives them: open the portal
 * activity, follow a kogamaPurchasePackage link, then check dialogs, toasts and the purchases the
 * static billing stub owns. Each test gets a freshly filled catalog and its own local GameServer.
 * The stub's purchases carry an empty signature, so a paid flow ends in the FAILED toast with the
 * purchase still owned. What lies past that check is reached by calling the manager's consume
 * listener and its private report method directly. The profile ID 42 from each link reappears as
 * the account ID, the reported profileID and the profile path.
 */
package com.alreren.kogamaplugin;

import static com.alreren.kogamaplugin.Portal.*;
import static org.junit.Assert.*;

import android.app.Dialog;

import com.alreren.kogamaplugin.paymentutil.IabKogamaResult;
import com.alreren.kogamaplugin.paymentutil.Security;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String GOLD = "com.alreren.brkogama.gold_02";
    private static final String SUB = "com.alreren.brkogama.subscription_tier01_monthly";
    private static final String FAILED = "Kogama.IABManager Failed to kogama consume. Result: Purchase signature verification failed";
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        // Prices are in micros: 990000 is 0.99 USD, and the purchase report sends it on as the
        // string "990000".
        BillingClient.addToCatalog(GOLD, BillingClient.SkuType.INAPP, "USD", 990000);
        // A product the app does not ask for: the first test's keySet check shows it stays out of
        // the loaded details.
        BillingClient.addToCatalog("com.alreren.kogama.gold_02", BillingClient.SkuType.INAPP, "USD", 990000);
        BillingClient.addToCatalog(SUB, BillingClient.SkuType.SUBS, "USD", 4990000);
        server = GameServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String link(String sku) {
        // For GOLD this gives REGION +
        // m/#kogamaPurchasePackage:{"SKU":"com.alreren.brkogama.gold_02","profileID":"42"}; the
        // SKU picks the product and profileID becomes the purchase's account ID.
        return REGION + "m/#kogamaPurchasePackage:{\"SKU\":\"" + sku + "\",\"profileID\":\"42\"}";
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog is null before any dialog was made, and a dialog once shown may since
        // have closed, hence both checks.
        return dialog != null && dialog.isShowing();
    }

    /** Buys sku through the portal's page link, paid, and returns the portal. */
    private static KogamaWebViewActivity buyPaid(String sku) {
        KogamaWebViewActivity portal = launch(launcherIntent()).get();
        finishPage(portal);
        // Must come before the click: the stub keeps this for the next flow only, and without it
        // the flow ends USER_CANCELED.
        BillingClient.payNextFlow();
        click(portal, link(sku));
        return portal;
    }

    @Test
    public void startLoadsThePackageBlockAndQueriesGoldThenSubscriptions() {
        buyPaid(SUB);
        await(() -> !dialogShowing());

        // A second activity gets its own manager, yet the store is static, so it still sees the
        // subscription bought above.
        InAppBillingManager billing = launch(launcherIntent()).get().inAppBillingManager;

        // Two in-app products are in the catalog, but only the one the app asks for comes back.
        assertEquals(Collections.singleton(GOLD), billing.inappSkusWithSkuDetails.getValue().keySet());
        assertEquals(Collections.singleton(SUB), billing.subSkusWithSkuDetails.getValue().keySet());
        // The lists fill from callbacks posted to the main looper, so the test waits instead of
        // reading at once.
        await(() -> billing.purchases.getValue() != null);
        assertEquals(SUB, billing.purchases.getValue().get(0).getSkus().get(0));

        buyPaid(GOLD);
        await(() -> !dialogShowing());
        InAppBillingManager withGold = launch(launcherIntent()).get().inAppBillingManager;
        await(() -> withGold.purchases.getValue() != null);
        // The newest manager lists the gold purchase alone, not the subscription bought earlier in
        // this test.
        assertEquals(1, withGold.purchases.getValue().size());
        assertEquals(GOLD, withGold.purchases.getValue().get(0).getSkus().get(0));
    }

    @Test
    public void goldLinkRunsThePurchaseFlowAndStopsAtTheKeyCheck() {
        KogamaWebViewActivity portal = launch(launcherIntent()).get();

        // True means the WebView does not load the link; the app takes it over and shows its
        // dialog at once.
        assertTrue(client(portal).shouldOverrideUrlLoading(portal.webview, link(GOLD)));
        assertTrue(dialogShowing());
        // idle runs the stub's posted callbacks: without payNextFlow the flow ends USER_CANCELED,
        // the dialog closes and nothing is owned.
        idle();
        assertFalse(dialogShowing());
        assertTrue(BillingClient.ownedPurchases().isEmpty());

        BillingClient.payNextFlow();
        click(portal, link(GOLD));
        await(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(dialogShowing());
        // The failed check leaves the purchase unconsumed, so it stays in the store, carrying the
        // 42 from the link as its account ID.
        Purchase owned = BillingClient.ownedPurchases().get(0);
        assertEquals(GOLD, owned.getSkus().get(0));
        assertEquals("42", owned.getAccountIdentifiers().getObfuscatedAccountId());
    }

    @Test
    public void paidSubscriptionShowsTheUserAndRemovesTheBanner() {
        // The name the server gives for profile 42 is the one the toast must show.
        server.setUser("42", "Ann");

        KogamaWebViewActivity portal = buyPaid(SUB);
        await(() -> ShadowToast.showedToast("Subscription is active for: Ann"));

        // Checks every child of the banner container, so an AdView anywhere in it fails the test.
        for (int i = 0; i < portal.webViewAdViewContainer.getChildCount(); i++) {
            assertFalse(portal.webViewAdViewContainer.getChildAt(i) instanceof AdView);
        }
    }

    @Test
    public void acceptedPurchaseIsConsumedAndOpensTheProfile() throws Exception {
        KogamaWebViewActivity portal = buyPaid(GOLD);
        await(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        // A list of one, to pair with the single result passed to the listener below.
        List<Purchase> owned = BillingClient.ownedPurchases().subList(0, 1);

        // A 500 result leaves the purchase owned and puts the server's message in the toast.
        portal.inAppBillingManager.mConsumeMultiKogamaFinishedListener.onConsumeKogamaMultiFinished(
                owned, Collections.singletonList(new IabKogamaResult(500, "Server Error")));
        idle();
        assertEquals(1, BillingClient.ownedPurchases().size());
        assertEquals("Kogama.IABManager Failed to kogama consume. Result: Server Error", ShadowToast.getTextOfLatestToast());

        // Behind the key check, which no purchase passes here: the report to the purchase service.
        Method execute = InAppBillingManager.class.getDeclaredMethod("consumeKoGaMaExecute", Purchase.class, String.class);
        execute.setAccessible(true);
        // Sends the purchase to the local GameServer at the region's purchase URL; the server
        // records the fields checked below.
        IabKogamaResult result = (IabKogamaResult) execute.invoke(portal.inAppBillingManager, owned.get(0),
                KogamaPluginData.getRegionPurchaseUrl(portal.getPackageName()));
        assertTrue(result.isSuccess());
        Map<String, String> report = server.purchases().get(0);
        // USD and 990000 come from the catalog entry, 42 from the link, and the order ID and token
        // from the stub's purchase JSON.
        assertEquals(Arrays.asList(GOLD, "USD", "990000", "42", owned.get(0).getOrderId(), owned.get(0).getPurchaseToken()),
                Arrays.asList(report.get("SKU"), report.get("currency"), report.get("micros"),
                        report.get("profileID"), report.get("orderID"), report.get("token")));

        // With the successful result the consume goes to the stub, whose answer is posted, hence
        // idle before the checks below.
        portal.inAppBillingManager.mConsumeMultiKogamaFinishedListener.onConsumeKogamaMultiFinished(
                owned, Collections.singletonList(result));
        idle();
        assertTrue(BillingClient.ownedPurchases().isEmpty());
        assertEquals("Purchase successful!", ShadowToast.getTextOfLatestToast());
        assertEquals(REGION + "profile/42", loadedUrl(portal));
    }

    @Test
    public void signatureVerifiesOnlyUnderItsKey() throws Exception {
        // A fresh RSA pair per run, so the test needs no stored key; the key is passed as Base64
        // of its X.509 encoding.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"orderId\":\"GPA.1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Data turned into {"orderId":"GPA.2"} no longer matches the signature.
        assertFalse(Security.verifyPurchase(key, data.replace('1', '2'), signature));
        // An empty key gives false, not an exception.
        assertFalse(Security.verifyPurchase("", data, signature));
        // Valid Base64 of 256 zero bytes is refused like any signature not made with the key.
        assertFalse(Security.verifyPurchase(key, data, Base64.getEncoder().encodeToString(new byte[256])));
    }

    @Test
    public void profileIdAndResultRules() {
        // The payload may be JSON with a ProfileID field or a bare number; text that is neither
        // throws NumberFormatException.
        assertEquals(Integer.valueOf(7), Utils.getProfileIdFromPayLoad("{\"ProfileID\":\"7\"}"));
        assertEquals(Integer.valueOf(42), Utils.getProfileIdFromPayLoad("42"));
        assertThrows(NumberFormatException.class, () -> Utils.getProfileIdFromPayLoad("abc"));

        assertTrue(new IabKogamaResult(200, "OK").isSuccess());
        // 201 counts as failure, so success is not the whole 2xx range.
        assertTrue(new IabKogamaResult(201, "Created").isFailure());
        assertTrue(new IabKogamaResult(-1, "error").isFailure());
    }
}
