/*
 * Reacts to page events and link clicks in the activity's WebView. On page start it reapplies the
 * immersive flags and resets the progress bar. On page finish it hides the bar, asks the activity
 * for a banner, and after the splash load swaps the content to rootLayout. Clicked URLs are tested
 * in order for a purchase marker, a game launch marker and a test marker, and each match is
 * consumed; other URLs load normally. The client reads and writes public fields of
 * KogamaWebViewActivity directly, so those fields must be set before the first page event.
 */
package com.alreren.kogamaplugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alreren.kogamaplugin.forceupdate.ForceUpdateChecker;
import com.alreren.kogamaplugin.forceupdate.StartUnityWithInternalLauncherIntent;

import org.json.JSONObject;

public class KogamaWebViewClient extends WebViewClient {

    private final static String TAG = "Kogama.WebViewClient";
    private KogamaWebViewActivity mainActivity;

    /**
     * Debugging is turned on only from KITKAT onward, where setWebContentsDebuggingEnabled exists,
     * and only when the package is flagged for it.
     */
    KogamaWebViewClient(KogamaWebViewActivity mainActivity) {

        this.mainActivity = mainActivity;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(KogamaPluginData.isDebugEnabled(this.mainActivity.getPackageName())){
                Log.i(TAG, "WebView debugging enabled.");
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mainActivity.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE
                |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mainActivity.progressBar.setVisibility( View.VISIBLE );
        mainActivity.progressBar.setProgress(0);
    }

    /**
     * CreateBanner runs on every finished page and returns early itself once ads are initialized.
     */
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished( view, url);
        mainActivity.progressBar.setVisibility( View.GONE );
        Log.i(TAG, "onPageFinished " + url );

        mainActivity.CreateBanner(url);

        // A non-null imageView means the splash is still showing; after this first swap it is
        // null, so later loads skip the content change.
        if(mainActivity.imageView == null){
            return;
        }

        mainActivity.imageView.setVisibility( View.GONE );
        mainActivity.imageView = null;
        mainActivity.setContentView(mainActivity.rootLayout);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the failing page with the refresh HTML. This is skipped while the activity is
     * finishing, so no toast appears on a closing screen.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if(mainActivity.isFinishing()){
            return;
        }

        Toast.makeText(view.getContext(), "WebView Error"+description, Toast.LENGTH_SHORT).show();
        view.loadData(KogamaPluginData.getRefreshHtml(view.getContext().getPackageName()), "text/html", null);
    }

    /**
     * Returning true stops the WebView from loading the URL. If purchase handling throws, the
     * error is logged and the URL is still swallowed, so a malformed purchase link never loads.
     */
    public boolean shouldOverrideUrlLoading( WebView view, String url ) {

        Log.i(TAG, "shouldOverrideUrlLoading " + url );

        boolean handled;
        try
        {
            handled = HandlePurchaseRequestPackage(view, url);
        }
        catch( Exception ex  ){
            Log.e(TAG, ex.getMessage(), ex );
            return true;
        }

        if(handled)
            return true;

        if(HandleKoGaMaPackage( view, url))
            return true;

        if(HandleSetupTest(view, url))
            return true;

        return false;
    }

    private boolean HandleSetupTest(WebView view, String url){
        if(!url.contains("kogamaTestPackage")){
            return false;
        }

        // Lowercasing happens after the case-sensitive marker check; the keywords are then tried
        // in order, so a URL containing both "help" and "info" gives "help", and no keyword gives
        // an empty parameter.
        url = url.toLowerCase();

        String parameter = "";

        if(url.contains("help"))
            parameter = "help";
        else if (url.contains("forceupdate"))
            parameter = "forceupdate";
        else if (url.contains("info"))
            parameter = "info";


        KogamaApplication.setTestMode(view.getContext(), parameter);

        return true;
    }

    private boolean HandlePurchaseRequestPackage( WebView view, String url) throws Exception{

        if(!url.contains("kogamaPurchasePackage")){
            return false;
        }

        Uri purchaseUri = Uri.parse(url);

        Log.i(TAG, "purchaseUri " + purchaseUri );
        Log.i(TAG, "encodedpart " + purchaseUri.getEncodedFragment() );
        Log.i(TAG, "decodedpart " + Uri.decode(purchaseUri.getEncodedFragment()) );

        // The payload sits in the URI fragment as ";"-separated parts, and the part with
        // "kogamaPurchasePackage:" holds JSON after that prefix, e.g.
        // kogamaPurchasePackage:{"SKU":"x","profileID":"1"}. A missing part or field, or
        // unparsable JSON, throws, and the caller then swallows the URL.
        String[] fragmentParts = Uri.decode(purchaseUri.getEncodedFragment()).split(";");

        String intentPayload = "";

        for(int i = 0; i < fragmentParts.length; i++ ) {
            if(fragmentParts[i].contains("kogamaPurchasePackage")) {

                intentPayload = fragmentParts[i].split("kogamaPurchasePackage:")[1];
                break;
            }
        }

        Log.i(TAG, "intent payload " + intentPayload );

        JSONObject payload = new JSONObject(intentPayload);

        Log.i(TAG, "SKU: " + payload.getString("SKU") );
        Log.i(TAG, "profileID: " + payload.getString("profileID") );

        String sku = payload.getString("SKU");
        String profileID = payload.getString("profileID");

        Log.i(TAG, "SKU.contains(subscription)" + (sku.contains("subscription")) );

        // Any SKU containing "subscription" goes to the subscription flow; both flows use the
        // manager the activity created in SetupBilling.
        if(sku.contains("subscription")){
            Log.i(TAG, "Trying buy subscription");
            mainActivity.inAppBillingManager.LaunchSubscriptionPurchaseFlow(mainActivity, sku, profileID);
        }
        else {
            mainActivity.inAppBillingManager.LaunchPurchaseFlow(mainActivity, sku, profileID);
        }

        return true;
    }

    private boolean HandleKoGaMaPackage( WebView view, String url){

        if(!url.contains("kogamaPackage")){
            return false;
        }

        // While the game flag is set, the launch link is swallowed instead of loaded, so a second
        // launch cannot start.
        if(KogamaApplication.gameIsRunning == true)
        {
            Log.w(TAG, "shouldOverrideUrlLoading.Ignoring url because game is running");
            return true;
        }

        try {

            Uri uri = Uri.parse(url);

            Intent unityLaunchIntent = new Intent(view.getContext(), UnityLaunchActivity.class);
            unityLaunchIntent.setAction(Intent.ACTION_VIEW);
            unityLaunchIntent.setData(uri);

            // The URL is also parsed as an intent: URI so that its extras, such as S.key=value
            // entries, are copied onto the launch intent.
            Intent linkIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            if (linkIntent.getExtras() != null) {
                unityLaunchIntent.putExtras(linkIntent.getExtras());
            }else{
                Log.e(TAG, "Extras are null");
            }

            unityLaunchIntent.putExtra("isFromWebView", true );
            unityLaunchIntent.putExtra("returnUrl", view.getUrl());

            StartUnityWithInternalLauncherIntent onSuccess = new StartUnityWithInternalLauncherIntent( unityLaunchIntent, mainActivity);

            // The success callback starts the launch intent only after the asynchronous update
            // check. An error while building the intent is logged, and the link still counts as
            // handled.
            ForceUpdateChecker.DoAsyncUpdateRequiredCheck( view.getContext(), onSuccess );


        } catch (Exception ex) {
            Log.e(TAG, "shouldOverrideUrlLoading", ex );
        }

        return true;

    }

}
