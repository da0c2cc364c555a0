/*
 * Checks the path from the portal to the game and back. A page or browser link runs the version
 * check against GameServer and then either starts UnityLaunchActivity with the link and consent
 * extras or shows the update dialog. The game's MainAppUnityBridge calls then answer from that
 * launch intent. Each test resets the static state and starts a fresh server, and tearDown stops
 * it. Version checks report back through the main looper, so results are awaited by idling it
 * instead of being read right after a click.
 */
package com.alreren.kogamaplugin;

import static com.alreren.kogamaplugin.Portal.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // reset runs before the server starts, so static state such as gameIsRunning left by an
        // earlier test cannot change this one.
        reset();
        server = GameServer.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, including the one that stopped the server itself.
        server.stop();
    }

    private static Intent awaitStarted() {
        AtomicReference<Intent> started = new AtomicReference<>();
        // updateAndGet keeps the first started intent once seen, so a later poll cannot replace it
        // with null. nextStarted removes what it returns.
        await(() -> started.updateAndGet(i -> i != null ? i : nextStarted()) != null);
        return started.get();
    }

    private static AlertDialog awaitDialog() {
        // The shadow holds the most recently shown alert dialog, which is null until one is shown.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The game as the portal starts it from GAME_LINK, made Unity's current activity. */
    private static UnityLaunchActivity startGameFromPortal() {
        KogamaWebViewActivity portal = launch(launcherIntent()).get();
        click(portal, GAME_LINK);
        return Robolectric.buildActivity(UnityLaunchActivity.class, awaitStarted()).setup().get();
    }

    @Test
    public void portalLinkStartsTheGameOnceWhileItRuns() {
        // These versions let the game start. Compare setVersions(3, 2) below, which asks for the
        // update.
        server.setVersions(2, 1);
        KogamaWebViewActivity portal = launch(launcherIntent()).get();

        assertTrue(click(portal, GAME_LINK));
        Intent game = awaitStarted();

        assertEquals(UnityLaunchActivity.class.getName(), game.getComponent().getClassName());
        // The game intent carries the link's own URI as data and its S. entries as string extras.
        assertEquals(Uri.parse(GAME_LINK), game.getData());
        assertEquals("personal", game.getStringExtra("ad_consent"));
        assertTrue(game.getBooleanExtra("isFromWebView", false));
        // returnUrl is the welcome page the portal loaded.
        assertEquals(WELCOME, game.getStringExtra("returnUrl"));
        assertTrue(KogamaApplication.gameIsRunning);

        // While gameIsRunning is true, a second click is still taken by the client but starts
        // nothing. The sleep gives any check time to report before the looper is idled.
        assertTrue(click(portal, GAME_LINK));
        try { Thread.sleep(300); } catch (InterruptedException e) { throw new RuntimeException(e); }
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void versionBelowMinimumAsksForTheUpdate() {
        server.setVersions(3, 2);
        KogamaWebViewActivity portal = launch(launcherIntent()).get();

        click(portal, GAME_LINK);
        AlertDialog dialog = awaitDialog();

        assertEquals("Please update KoGaMa app", shadowOf(dialog).getMessage().toString());
        // The dialog takes the place of the game start, so nothing has launched yet.
        assertNull(nextStarted());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://details?id=com.alreren.devkogama&dateNow="));
        assertFalse(KogamaApplication.gameIsRunning);
    }

    @Test
    public void serverThatDoesNotAnswerLetsTheGameStart() {
        // With the server stopped, the version fetch fails, and the game is still expected to
        // start with no dialog.
        server.stop();
        KogamaWebViewActivity portal = launch(launcherIntent()).get();

        click(portal, GAME_LINK);

        assertEquals(UnityLaunchActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void browserLinkStartsTheGameAndClosesThePortal() {
        Intent browser = launcherIntent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("kogama://play/7?kogamaPackage=1")).putExtra("ad_consent", "none");
        KogamaWebViewActivity portal = launch(browser).get();

        Intent game = awaitStarted();

        assertEquals(UnityLaunchActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(browser.getData(), game.getData());
        // The default is true, so a missing extra fails this check instead of passing by default.
        assertFalse(game.getBooleanExtra("isFromWebView", true));
        assertEquals("none", game.getStringExtra("ad_consent"));
        assertTrue(portal.isFinishing());
        // The portal finishes without ever building its web view.
        assertNull(portal.webview);
    }

    @Test
    public void forceUpdateTestLinkForcesTheDialogOnce() {
        KogamaWebViewActivity portal = launch(launcherIntent()).get();

        // The test link is taken by the client and sets ForceUpdate. The next start shows the
        // dialog with a test suffix and resets the mode to None, so the third click starts the
        // game.
        assertTrue(click(portal, REGION + "m/#kogamaTestPackage:ForceUpdate"));
        assertEquals(KogamaApplication.TestMode.ForceUpdate, KogamaApplication.testMode);
        click(portal, GAME_LINK);
        AlertDialog dialog = awaitDialog();
        assertEquals("Please update KoGaMa app Force update test", shadowOf(dialog).getMessage().toString());
        assertEquals(KogamaApplication.TestMode.None, KogamaApplication.testMode);
        dialog.dismiss();

        click(portal, GAME_LINK);
        assertEquals(UnityLaunchActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void gameCallsAnswerFromItsLaunchAndReturnToThePortal() {
        UnityLaunchActivity game = startGameFromPortal();
        assertSame(game, UnityPlayer.currentActivity);

        // The expected value is the link's scheme-specific part: "intent:" and the
        // "#Intent;...;end" fragment are removed, leaving //play/123.
        assertEquals("//play/123", MainAppUnityBridge.getLauncherURL());
        assertTrue(MainAppUnityBridge.isLaunchedFromWebview());
        assertEquals("personal", MainAppUnityBridge.getAdConsentString());
        assertEquals(REGION, MainAppUnityBridge.getRegionUrl());

        // With no URL set by the game, the restarted portal gets returningFromUnity and the
        // returnUrl as overrideUrl.
        MainAppUnityBridge.restartMainActivity();
        Intent back = nextStarted();
        assertEquals(KogamaWebViewActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("returningFromUnity", false));
        assertEquals(WELCOME, back.getStringExtra("overrideUrl"));

        // A URL set by the game takes priority over returnUrl. The relaunched portal loads it at
        // once and shows the root layout without the splash.
        MainAppUnityBridge.setWebViewUrl(REGION + "games/");
        MainAppUnityBridge.restartMainActivity();
        KogamaWebViewActivity portal = launch(nextStarted()).get();
        assertEquals(REGION + "games/", loadedUrl(portal));
        assertSame(portal.rootLayout, ((android.view.ViewGroup) portal.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void gameNotLaunchedFromThePortalStaysAndHasNoData() {
        // Started directly rather than by the portal, the game has no data and no web view flag,
        // and restartMainActivity then starts nothing.
        Robolectric.buildActivity(UnityLaunchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UnityLaunchActivity.class)).setup();

        assertEquals("no input data", MainAppUnityBridge.getLauncherURL());
        assertFalse(MainAppUnityBridge.isLaunchedFromWebview());
        MainAppUnityBridge.restartMainActivity();
        assertNull(nextStarted());
    }

    @Test
    public void initializeAdsHandsOnTheCompletionOnlyWhileTheScreenIsOn() {
        startGameFromPortal();
        AtomicReference<InitializationStatus> completed = new AtomicReference<>();

        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // With the screen off, initializeAds does not hand on its completion. Once the screen is
        // interactive it does.
        shadowOf(power).setIsInteractive(false);
        MainAppUnityBridge.initializeAds(completed::set);
        idle();
        assertNull(completed.get());

        shadowOf(power).setIsInteractive(true);
        MainAppUnityBridge.initializeAds(completed::set);
        idle();
        assertNotNull(completed.get());
    }

    @Test
    public void returnUrlOffTheRegionHostLoadsTheRegion() {
        // An overrideUrl on another host is not loaded. The portal falls back to the region's m/
        // page.
        Intent back = new Intent(RuntimeEnvironment.getApplication(), KogamaWebViewActivity.class)
                .putExtra("returningFromUnity", true).putExtra("overrideUrl", "http://elsewhere.example/m/");

        KogamaWebViewActivity portal = launch(back).get();

        assertEquals(REGION + "m/", loadedUrl(portal));
    }
}
