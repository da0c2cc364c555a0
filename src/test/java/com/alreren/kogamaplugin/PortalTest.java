/*
 * Checks the portal screen on its own: the splash until the welcome page finishes, the refresh
 * page when offline or on a page error, and browser purchase links. It also covers consent cookies
 * tagging the banner request, the banner across rotation and removal, the back key, immersive
 * mode, pop-ups and recreation. Each test resets statics and clears every cookie first, so consent
 * cookies from one test cannot reach another.
 */
package com.alreren.kogamaplugin;

import static com.alreren.kogamaplugin.Portal.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    @Before
    public void setUp() {
        reset();
        CookieManager.getInstance().removeAllCookies(null);
    }

    private static View shown(KogamaWebViewActivity activity) {
        // The first child of the content view is what the portal last set as content: the splash
        // image or the root layout.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Counts only AdView children, because the container also holds the web view itself.
     */
    private static int banners(KogamaWebViewActivity activity) {
        int count = 0;
        for (int i = 0; i < activity.webViewAdViewContainer.getChildCount(); i++) {
            if (activity.webViewAdViewContainer.getChildAt(i) instanceof AdView) count++;
        }
        return count;
    }

    @Test
    public void launcherShowsSplashLoadsWelcomeThenThePortal() {
        KogamaWebViewActivity activity = launch(launcherIntent()).get();

        // Before the page finishes, the splash is shown and the web view loads the welcome page
        // behind it, invisible, with the app's tag at the end of the user agent.
        assertTrue(shown(activity) instanceof ImageView);
        assertNotNull(((ImageView) shown(activity)).getDrawable());
        assertEquals(WELCOME, loadedUrl(activity));
        assertTrue(activity.webview.getSettings().getUserAgentString().endsWith(" Kogama Android"));
        assertEquals(View.INVISIBLE, activity.webview.getVisibility());

        finishPage(activity);

        // Finishing the page swaps in the root layout, drops the splash image, hides the progress
        // bar and adds exactly one banner.
        assertSame(activity.rootLayout, shown(activity));
        assertNull(activity.imageView);
        assertEquals(View.VISIBLE, activity.webview.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(1, banners(activity));
    }

    @Test
    public void offlineOrPageErrorShowsTheRefreshPage() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the portal treat itself as offline at launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        KogamaWebViewActivity activity = launch(launcherIntent()).get();

        // Offline, the refresh HTML is loaded as data in place of the welcome URL, and its link
        // points at REGION + "m/".
        assertEquals(KogamaPluginData.getRefreshHtml("com.alreren.devkogama"), shadowOf(activity.webview).getLastLoadData().data);
        assertTrue(KogamaPluginData.getRefreshHtml("com.alreren.devkogama").contains("href=\"" + REGION + "m/\""));
        assertEquals("You are offline ", ShadowToast.getTextOfLatestToast());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error shows a toast made of a prefix plus the
        // description and loads the refresh page as text/html.
        client(activity).onReceivedError(activity.webview, -2, "net::ERR_NAME", WELCOME);
        assertEquals("WebView Errornet::ERR_NAME", ShadowToast.getTextOfLatestToast());
        assertEquals("text/html", shadowOf(activity.webview).getLastLoadData().mimeType);
    }

    @Test
    public void browserPurchaseLinkLoadsThePurchasePage() {
        Intent intent = launcherIntent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("kogama://open?kogamaPurchasePackage"));
        KogamaWebViewActivity activity = launch(intent).get();

        assertEquals(REGION + "purchase/", loadedUrl(activity));
        assertNull(nextStarted());
    }

    @Test
    public void consentCookiesTagTheBannerRequest() {
        CookieManager cookies = CookieManager.getInstance();
        // is_child=TRUE checks that the value is read regardless of case.
        for (String cookie : new String[]{"ad_consent=true", "is_american=true", "is_european=false", "is_child=TRUE"}) {
            cookies.setCookie(WELCOME, cookie);
        }
        KogamaWebViewActivity activity = launch(launcherIntent()).get();
        finishPage(activity);

        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        // isChild and isAmerican are true, so child-directed treatment is tagged (1, the TRUE
        // value). isEuropean is false, so under-age-of-consent stays unspecified.
        assertEquals(1, configuration.getTagForChildDirectedTreatment());
        assertEquals(RequestConfiguration.TAG_UNSPECIFIED, configuration.getTagForUnderAgeOfConsent());
        // The banner sits right after the web view in the container.
        assertTrue(activity.webViewAdViewContainer.getChildAt(0) == activity.webview
                && activity.webViewAdViewContainer.getChildAt(1) instanceof AdView);
    }

    @Test
    public void missingConsentKeyMeansNoTags() {
        CookieManager cookies = CookieManager.getInstance();
        // is_american is absent. is_child with is_european would otherwise ask for the under-age
        // tag, but the test expects a missing key to drop every tag while still showing the
        // banner.
        for (String cookie : new String[]{"ad_consent=true", "is_european=true", "is_child=true"}) {
            cookies.setCookie(WELCOME, cookie);
        }
        KogamaWebViewActivity activity = launch(launcherIntent()).get();
        finishPage(activity);

        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        assertEquals(RequestConfiguration.TAG_UNSPECIFIED, configuration.getTagForChildDirectedTreatment());
        assertEquals(RequestConfiguration.TAG_UNSPECIFIED, configuration.getTagForUnderAgeOfConsent());
        assertEquals(1, banners(activity));
    }

    @Test
    public void bannerIsRebuiltOnRotationRefreshedAndRemoved() {
        ActivityController<KogamaWebViewActivity> controller = launch(launcherIntent());
        KogamaWebViewActivity activity = controller.get();
        finishPage(activity);
        View banner = activity.webViewAdViewContainer.getChildAt(1);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same activity survives the orientation change, so the portal handles it without
        // recreation, and a new banner replaces the old one.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertEquals(1, banners(activity));
        assertNotSame(banner, activity.webViewAdViewContainer.getChildAt(1));

        banner = activity.webViewAdViewContainer.getChildAt(1);
        // ResetAds swaps in a fresh banner, and UpdateAdsForSubscriber removes it.
        activity.ResetAds();
        assertEquals(1, banners(activity));
        assertNotSame(banner, activity.webViewAdViewContainer.getChildAt(1));

        activity.UpdateAdsForSubscriber();
        assertEquals(0, banners(activity));

        // After destroy no banner is left, even right after ResetAds added one.
        activity.ResetAds();
        controller.pause().stop().destroy();
        assertEquals(0, banners(activity));
    }

    @Test
    public void backKeyGoesBackElseCloses() {
        KogamaWebViewActivity activity = launch(launcherIntent()).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With history, back calls goBack once and keeps the portal open. Without history, the
        // portal finishes.
        shadowOf(activity.webview).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webview).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void focusHidesTheSystemBarsAndClearsTheRunningGame() {
        KogamaWebViewActivity activity = launch(launcherIntent()).get();
        View decor = activity.getWindow().getDecorView();
        // Starting from no flags shows exactly what the portal sets.
        decor.setSystemUiVisibility(0);
        KogamaApplication.gameIsRunning = true;

        // Focus clears gameIsRunning at once, but the bars are hidden only after a delay, so the
        // flags are still 0 right after the call.
        activity.onWindowFocusChanged(true);
        assertFalse(KogamaApplication.gameIsRunning);
        assertEquals(0, decor.getSystemUiVisibility());
        // Advancing the main looper 300 ms runs the delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Only these three bits are compared, so other flags may be set as well.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);

        decor.setSystemUiVisibility(0);
        // A page start hides the bars again, this time at once, and shows the progress bar.
        client(activity).onPageStarted(activity.webview, WELCOME, null);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void popUpGetsANewWebView() {
        KogamaWebViewActivity activity = launch(launcherIntent()).get();
        // The transport travels in a Message to onCreateWindow, as the web view sends it for a new
        // window.
        WebView.WebViewTransport transport = activity.webview.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        // Returning true means the client took the window, and it must place a new WebView, not
        // the portal's own, on the transport.
        assertTrue(activity.webview.getWebChromeClient().onCreateWindow(activity.webview, false, true, message));

        assertNotNull(transport.getWebView());
        assertNotSame(activity.webview, transport.getWebView());
    }

    @Test
    public void recreatedPortalRestoresInsteadOfLoadingWelcome() {
        ActivityController<KogamaWebViewActivity> controller = launch(launcherIntent());
        finishPage(controller.get());

        // After recreation the portal shows the root layout at once and loads no URL, restoring
        // its state instead of loading the welcome page.
        controller.recreate();
        idle();
        KogamaWebViewActivity recreated = controller.get();

        assertSame(recreated.rootLayout, shown(recreated));
        assertNull(recreated.imageView);
        assertNull(loadedUrl(recreated));
    }
}
