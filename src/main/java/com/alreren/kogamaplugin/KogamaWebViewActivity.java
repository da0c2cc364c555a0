/*
 * Hosts a full-screen WebView that loads region pages and sends incoming intents either to
 * UnityLaunchActivity or to the web view. Both onCreate and onNewIntent go through Initialize.
 * Initialize classifies the intent with handleIntent, then either forwards it after an
 * asynchronous update check, or rebuilds billing and the view tree through createWebview. On a
 * fresh start, a splash ImageView is the content while a hidden WebView loads, and
 * KogamaWebViewClient later swaps rootLayout in. A weakly referenced Handler reapplies immersive
 * system UI flags 300 ms after focus returns or the layout changes. Billing, the WebView and ads
 * are released in onDestroy.
 */
package com.alreren.kogamaplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alreren.kogamaplugin.ads.AdManager;
import com.alreren.kogamaplugin.forceupdate.ForceUpdateChecker;
import com.alreren.kogamaplugin.forceupdate.StartUnityWithExternalLauncherIntent;

import java.lang.ref.WeakReference;

public class KogamaWebViewActivity extends Activity {
    private final static String TAG = "Kogama.WebViewActivity";

    /**
     * Result of handleIntent: ExternalBrowser forwards to UnityLaunchActivity and builds no view,
     * ExternalBrowserPurchase opens the web view on the region purchase page, and Webview opens it
     * normally.
     */
    public enum AppMode{
        ExternalBrowser,
        Webview,
        ExternalBrowserPurchase
    }

    /**
     * Created lazily by getHideSystemUIHandler; at most one message with what 0 is pending,
     * because delayedHide removes earlier ones before posting.
     */
    private HideSystemUIHandler hideSystemUIHandler;
    /**
     * Replaced on every Initialize that is not ExternalBrowser; KogamaWebViewClient calls its
     * purchase flows directly, so it must exist before a purchase link is clicked.
     */
    public InAppBillingManager inAppBillingManager;
    public ProgressBar progressBar;
    public RelativeLayout rootLayout;
    public WebView webview;
    /**
     * Non-null only while the splash is the content view; KogamaWebViewClient.onPageFinished sets
     * it to null and uses that null as the sign that the swap to rootLayout is done.
     */
    public ImageView imageView;
    /**
     * Wraps the WebView and is the container handed to the ad manager for banners, refreshes and
     * orientation changes.
     */
    LinearLayout webViewAdViewContainer;
    private AdManager adManager;
    /**
     * Kept so createGlobalListener can unregister the previous listener before adding a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Built in the constructor, so adManager is non-null from onCreate until onDestroy sets it to
     * null.
     */
    public KogamaWebViewActivity(){
        adManager = new AdManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adManager.Setup(this);

        Utils.EnableWebContentsDebugging();

        // requestWindowFeature must run before any setContentView, which Initialize can trigger,
        // or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.i(TAG, "onCreate KogamaWebViewActivity" );
        Initialize(this.getIntent(), savedInstanceState);

        if(hideSystemUIHandler==null){
            hideSystemUIHandler = new HideSystemUIHandler(this);
        }
    }

    /**
     * Lazy creation lets delayedHide and onWindowFocusChanged work no matter whether onCreate has
     * reached its own creation step.
     */
    private HideSystemUIHandler getHideSystemUIHandler(){
        if(hideSystemUIHandler==null){
            hideSystemUIHandler = new HideSystemUIHandler(this);
        }
        return hideSystemUIHandler;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: intent " + intent);
        // A null bundle means no saved WebView state; without a returningFromUnity extra, the
        // splash path is taken again.
        Initialize(intent, null);
    }

    /**
     * The old manager is destroyed before being replaced, so only one billing manager is live per
     * activity.
     */
    private void SetupBilling(){
        if( inAppBillingManager != null )
            inAppBillingManager.destroy();
        inAppBillingManager = new InAppBillingManager(this);
    }

    /**
     * Any exception is logged and swallowed, which leaves whatever view was already shown.
     */
    private void Initialize(Intent intent, Bundle savedInstanceState){
        try{
            AppMode mode = handleIntent(intent);

            Log.i(TAG, "Initialize.launchIntent " + intent );

            if(mode == AppMode.ExternalBrowser){
                Log.i(TAG, "Initialize.launching from external browser" );
                // Returns before SetupBilling and createWebview, so this intent builds no view and
                // no billing manager.
                startUnityWithExternalLaunchIntent(intent);
                return;
            }

            SetupBilling();

            if(mode == AppMode.ExternalBrowserPurchase){
                Log.i(TAG, "Initialize. external purchase" );
                // Writes into the incoming intent so that createWebview reads it back as
                // overrideUrl: the region URL followed by "purchase/".
                intent.putExtra("overrideUrl", KogamaPluginData.getRegionUrl(this.getPackageName()) + "purchase/");
            }

            createWebview(intent,savedInstanceState);

        }catch (Exception ex){
            Log.e( TAG, "onCreate", ex );
        }
    }

    /**
     * Subscribers lose the banner because the ad view is destroyed; ResetAds refreshes it into the
     * same container.
     */
    public void UpdateAdsForSubscriber(){
        adManager.destroyAdView();
    }


    public void ResetAds(){
        adManager.RefreshAdView(webViewAdViewContainer);
    }


    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Clearing this flag when focus returns re-enables HandleKoGaMaPackage, which swallows
            // launch links while the flag is true.
            KogamaApplication.gameIsRunning = false;
            delayedHide(300);
        } else {
            // Cancels a pending hide, so the flags are not forced while the window lacks focus.
            getHideSystemUIHandler().removeMessages(0);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try{
            // Back steps through WebView history and finishes the activity only when there is no
            // history left. Other keys, and any exception such as a missing webview, fall through
            // to the default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webview.canGoBack()) {
                        webview.goBack();
                    } else {
                        finish();
                    }
                    return true;
                }
            }
        } catch (Exception ex){
            Log.e( TAG, "Unexpected exception", ex);
        }

        return super.onKeyDown( keyCode, event);
    }

    /**
     * A null intent or one without data yields Webview. The purchase marker is tested before the
     * plain one, so a URL containing both counts as a purchase.
     */
    private AppMode handleIntent(Intent intent){
        try {

            Log.i( TAG, "handleIntent" );

            if(intent != null && intent.getData() == null){
                return AppMode.Webview;
            }

            if(intent != null) {
                // A task relaunched from recents replays its old data URI; treating it as Webview
                // keeps the same link from firing again.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                    return AppMode.Webview;
                }
                String path = intent.getData().toString();
                if(path.contains("kogamaPurchasePackage")){
                    return AppMode.ExternalBrowserPurchase;
                }
                if(path.contains("kogamaPackage")) {
                    return AppMode.ExternalBrowser;
                }
            }
        } catch (Exception ex) {
            Log.e( TAG, "handleIntent", ex  );
        }

        return AppMode.Webview;
    }

    /**
     * Three cases. With no saved state and not returning from Unity, the splash is shown.
     * Otherwise the view is rebuilt directly and loads overrideUrl if present, else restores the
     * saved state, else opens the region "m/" page.
     */
    private void createWebview(Intent intent, Bundle savedInstanceState){

        boolean returningFromUnity = intent.getBooleanExtra("returningFromUnity", false);
        String overrideUrl = intent.getStringExtra("overrideUrl");

        // Only http or https URLs on the region host are kept; an extra pointing to any other host
        // falls back to the default page.
        if(overrideUrl != null && !isRegionUrl(overrideUrl)){
            Log.w(TAG, "Ignoring overrideUrl outside the region host: " + overrideUrl);
            overrideUrl = null;
        }

        if(savedInstanceState == null && returningFromUnity ==false) {
            createViewWithSplash(overrideUrl);
        }
        else {
            createView();

            if(overrideUrl != null){
                loadUrl(overrideUrl);
            }
            else if (savedInstanceState != null) {
                // restoreState fills the newly created WebView with the history saved in
                // onSaveInstanceState.
                webview.restoreState(savedInstanceState);
            } else {
                loadUrl(KogamaPluginData.getRegionUrl(getPackageName()) + "m/");
            }
        }
    }

    /**
     * Compares only the scheme and host, case-insensitively; path, port and query are ignored, and
     * a URL with no host gives false.
     */
    private boolean isRegionUrl(String url){
        Uri uri = Uri.parse(url);
        Uri region = Uri.parse(KogamaPluginData.getRegionUrl(getPackageName()));
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(region.getHost());
    }

    private void createGlobalListener(){

        final View decorView = getWindow().getDecorView();

        // Re-hide the system UI whenever the layout changes; a rebuilt view replaces the earlier listener
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Each layout pass restarts the 300 ms timer, so a burst of passes ends in a
                // single hide.
                delayedHide(300);
            }

        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * The splash image becomes the content view while the WebView stays invisible and off-screen
     * until onPageFinished sets rootLayout. Unlike createView, this path registers no global
     * layout listener.
     */
    private void createViewWithSplash( final String url ) {

        Log.i( TAG, "createWebviewWithSplash" );

        setupLayout( );

        imageView = setupSplash();

        webview.setWebViewClient(new KogamaWebViewClient(this));

        webview.setVisibility(View.INVISIBLE);

        String welcomeUrl = KogamaPluginData.getRegionUrl(this.getPackageName()) + "m/?welcome";
        // An override URL replaces the "?welcome" start page.
        loadUrl(url != null ? url : welcomeUrl);


    }

    /**
     * The new rootLayout replaces whatever content was set before, including a splash.
     */
    private void createView(){

        Log.i( TAG, "recreateWebview" );

        setupLayout();

        createGlobalListener();

        webview.setWebViewClient(new KogamaWebViewClient(this));

        Log.i( TAG, "Setting as frameLayout");

        setContentView(rootLayout);
    }

    /**
     * Copies the incoming intent's data, flags and extras and sets isFromWebView to false. The
     * actual start is left to StartUnityWithExternalLauncherIntent, which the update check
     * invokes.
     */
    private void startUnityWithExternalLaunchIntent(Intent intent){

        Log.i( TAG, "startUnityWithExternalLaunchIntent" );

        Intent unityLaunchIntent = new Intent(this, UnityLaunchActivity.class);
        unityLaunchIntent.setData(intent.getData());
        unityLaunchIntent.setFlags(intent.getFlags());

        if(intent.getExtras() != null){
            unityLaunchIntent.putExtras(intent.getExtras());
        }

        unityLaunchIntent.putExtra("isFromWebView", false);

        ForceUpdateChecker.DoAsyncUpdateRequiredCheck(this, new StartUnityWithExternalLauncherIntent( unityLaunchIntent, this));
    }

    /**
     * The URL load is issued first. If no network is active, the refresh HTML is loaded over it
     * with loadData, and a toast is shown unless the activity is finishing.
     */
    public void loadUrl(String url){

        webview.loadUrl(url);

        if( !isConnected( this)) {
            webview.loadData(KogamaPluginData.getRefreshHtml(this.getPackageName()), "text/html", null);

            if(!this.isFinishing()){
                Toast.makeText(this, "You are offline ", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Order matters: the WebView must exist before the ad container wraps it, and the container
     * and progress bar must exist before the root layout adds them. Destroying the previous
     * WebView means only one is kept.
     */
    private void setupLayout(){
        Log.i( TAG, "setupLayout" );

        this.progressBar = createProgressBar();

        if( this.webview != null )
            this.webview.destroy();
        this.webview = createWebView();

        this.webViewAdViewContainer = createWebViewAdViewGroup();

        this.rootLayout = createRootLayout();
    }

    private RelativeLayout createRootLayout(){
        RelativeLayout rootLayout = new RelativeLayout( this );
        rootLayout.setBackgroundColor( Color.BLACK );
        RelativeLayout.LayoutParams rootLayoutParameters = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );
        rootLayout.setLayoutParams(rootLayoutParameters);
        rootLayout.addView( webViewAdViewContainer);
        rootLayout.addView(progressBar);
        return rootLayout;
    }

    /**
     * The container stacks its children vertically and fills the parent; together with the
     * WebView's zero height and weight 1, the page takes whatever space an added banner leaves.
     */
    private LinearLayout createWebViewAdViewGroup(){
        LinearLayout adViewContainer = new LinearLayout(this);

        RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );

        layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        adViewContainer.setOrientation(LinearLayout.VERTICAL);
        adViewContainer.setLayoutParams(layoutParameters);
        adViewContainer.addView(webview);
        return  adViewContainer;
    }

    /**
     * Returns early once isInitialized is true, so later page loads do not recreate the banner; it
     * also returns when adManager is null after onDestroy.
     */
    public void CreateBanner(String url){

        try {

            if(adManager == null ){
                return;
            }

            if(adManager.isInitialized){
                return;
            }

            int currentOrientation = this.getResources().getConfiguration().orientation;
            adManager.initialize(url, webViewAdViewContainer, currentOrientation);

        }
        catch (Exception ex){
            Log.e(TAG, "Exception in CreateBanner.",ex );
        }
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private WebView createWebView(){
        WebView webview = new WebView( this );
        webview.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
        webview.setVerticalScrollBarEnabled( false );
        webview.setBackgroundColor( Color.BLACK );

        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0 ,1
        );

        webview.setLayoutParams(layoutParameters);

        WebSettings webSettings = webview.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled( true );
        // Multiple-window support is what routes window.open requests to onCreateWindow below.
        webSettings.setSupportMultipleWindows(true);

        webview.setWebChromeClient( new WebChromeClient() {

            public void onProgressChanged( WebView view, int newProgress ) {
                progressBar.setProgress( newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

                Context context = view.getContext();
                Log.i(TAG, "onCreateWindow resultMsg " + resultMsg );

                // Hand a new WebView to the transport so the popup request is handled here
                WebView newWebView = new WebView(context);
                // resultMsg.obj carries the transport when Android calls onCreateWindow; the new
                // WebView is not added to any layout.
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }
        });

        //Grab the current webview user-agent and set our own custom user-agent
        String userAgent = webview.getSettings().getUserAgentString() + " Kogama Android";
        webview.getSettings().setUserAgentString(userAgent);

        Log.i( TAG, userAgent);

        return webview;
    }

    @SuppressLint("NewApi")
    private ProgressBar createProgressBar( ) {
        ProgressBar progressBar = new ProgressBar( this, null, android.R.attr.progressBarStyleHorizontal );
        Utils.setViewId( progressBar );
        progressBar.setMax( 100 );
        progressBar.setVisibility( View.VISIBLE );
        RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,3
        );
        layoutParameters.addRule( RelativeLayout.CENTER_HORIZONTAL );
        progressBar.setLayoutParams( layoutParameters );
        // The cast relies on the horizontal style's drawable being a LayerDrawable. Layer 0
        // becomes a white track at alpha 0x28 (40 of 255, about 16%), and layer 2 takes the
        // 0x3399ff progress color. The bar is 3 pixels tall.
        LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        int progressBarBackgroundColor = Color.argb(0x28,0xff,0xff,0xff);
        layerDrawable.getDrawable( 0 ).setColorFilter( progressBarBackgroundColor, PorterDuff.Mode.SRC_IN );
        int progressBarProgressColor = Color.rgb(0x33,0x99,0xff);
        layerDrawable.getDrawable( 2 ).setColorFilter( progressBarProgressColor, PorterDuff.Mode.SRC_IN );
        progressBar.setProgressDrawable( layerDrawable );
        return progressBar;
    }

    @SuppressLint("NewApi")
    private ImageView setupSplash(){

        // getIdentifier returns 0 when this package has no such drawable, and the image then shows
        // nothing.
        int imageResourceId = this.getResources().getIdentifier("kogamasplashlogo","drawable", this.getPackageName());

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(imageResourceId);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);

        imageView.setAdjustViewBounds(true);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setVisibility(View.VISIBLE);

        this.setContentView(imageView);

        return imageView;
    }

    /**
     * Returns false when the connectivity service or the active network is missing, or when the
     * network is not connected.
     */
    private static boolean isConnected(Context context){
        // Get Connectivity Manager
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        boolean connected;
        if ( connectivityManager != null ){
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo(); // Get network info.
            if ( networkInfo != null && networkInfo.isConnected() ) {       // Check if connected and set true if connected
                connected = true;
            }
            else {
                connected = false;
            }
        }
        else {
            connected = false;
        }
        return connected;
    }



    @SuppressLint("NewApi")
    private void hideSystemUI() {

        View decorView = getWindow().getDecorView();

        // Sticky immersive mode with navigation and status bars hidden; the LAYOUT_ flags lay
        // content out as if the bars were absent, so it does not jump when they reappear.
        int flag = View.SYSTEM_UI_FLAG_LOW_PROFILE
                |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(flag);
    }

    /**
     * Removing pending what-0 messages first turns repeated calls into one hide after the latest
     * delay; for example, calls at 0 and 200 ms with 300 ms each hide once at 500 ms.
     */
    private void delayedHide(int delayMillis) {
        HideSystemUIHandler hideHandler = getHideSystemUIHandler();
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * Holds the activity weakly so a queued delayed message does not keep a destroyed activity
     * reachable; once the reference is cleared, the message does nothing.
     */
    private static class HideSystemUIHandler extends Handler {
        private final WeakReference<KogamaWebViewActivity> webActivity;

        public HideSystemUIHandler( KogamaWebViewActivity activity) {

            webActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            KogamaWebViewActivity activity = webActivity.get();
            if (activity != null) {
                activity.hideSystemUI();
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState" );
        // Guarded because the ExternalBrowser path returns before any WebView is created.
        if (webview != null ) {
            webview.saveState(outState);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // Orientation changes are only forwarded to the ad manager; the view tree is not
            // rebuilt here.
            adManager.HandleOrientationChange(newConfig.orientation, webViewAdViewContainer);
        } catch (Exception ex){
            Log.e( TAG, "Exception in onConfigurationChanged.", ex );
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart" );
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause" );
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart" );
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop" );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy" );

        // Billing, the WebView and ads are released; adManager is set to null, which CreateBanner
        // checks before using it.
        if( inAppBillingManager != null )
            inAppBillingManager.destroy();
        inAppBillingManager = null;

        if( webview != null )
            webview.destroy();

        if(adManager!=null){
            adManager.destroyAdView();
            adManager = null;
        }

    }
}
