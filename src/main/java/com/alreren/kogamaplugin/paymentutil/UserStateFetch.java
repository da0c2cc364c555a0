/*
 * Fetches a player's state from a per-package status URL on a background thread. It passes that
 * state, together with the caller's purchase list, to OnUserFetchResultCallbackListener. The
 * profile id is substituted into the URL template, and the JSON response is wrapped in UserState.
 * On any failure the listener receives null instead of a state, so it must handle a missing state.
 */
package com.alreren.kogamaplugin.paymentutil;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.alreren.kogamaplugin.KogamaPluginData;
import com.alreren.kogamaplugin.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStateFetch {
    private static final String TAG = "Kogama.UserStateFetch";

    private final static int connectTimeoutMilliseconds = 3000;
    private final static int readTimeoutMilliseconds = 3000;

    public interface IContinuePurchaseFlow {
        void HandleSubscriber(UserState userState, List<Purchase> purchaseList);
    }

    /**
     * Returns immediately. The purchase list is not read here and is only handed on to the
     * listener with the fetched state.
     */
    public static void DoAsyncUserStateFetch(final int profileId, List<Purchase> purchaseList, final Context context, IContinuePurchaseFlow iContinuePurchaseFlow) {
        final OnUserFetchResultCallbackListener onUserFetchResultCallbackListener =
                new OnUserFetchResultCallbackListener(iContinuePurchaseFlow, purchaseList,context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // MessageFormat fills the template's placeholder with the id. Converting it to
                    // a string first avoids number grouping, which would turn 12345 into 12,345 in
                    // many locales.
                    String userFetchUrl = MessageFormat.format(KogamaPluginData.getUserStatusUrl(context.getPackageName()),
                            Integer.toString(profileId));
                    UserState userState = getUserState(userFetchUrl);
                    onUserFetchResultCallbackListener.OnUserFetchResult(userState);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(),e);
                    // User state fetch failed; report no state.
                    onUserFetchResultCallbackListener.OnUserFetchResult(null);
                }
            }
        }).start();
    }


    /**
     * Makes a single request with whatever scheme the template holds, with no HTTP retry.
     * Timeouts, I/O errors and malformed JSON propagate to the caller's catch.
     */
    private static UserState getUserState(String userStateUrl) throws IOException, JSONException {
        URL url = new URL(userStateUrl);
        URLConnection conn = url.openConnection();
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setConnectTimeout(connectTimeoutMilliseconds);
        conn.setReadTimeout(readTimeoutMilliseconds);
        InputStream response = conn.getInputStream();
        Log.i(TAG, "response == null " + (response == null));
        Log.i(TAG, "response string" + response.toString());

        JSONObject jsonResult = new JSONObject(Utils.convertStreamToString(response));


        // Field parsing is left to UserState. The body must be a JSON object, or the constructor
        // above throws first.
        return new UserState(jsonResult);
    }
}
