/*
 * Small static helpers: assigning unique view IDs on any API level, pulling a numeric profile ID
 * out of a payload, switching on remote WebView debugging and reading a stream into a string.
 */
package com.alreren.kogamaplugin;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "KogamaPlugin.Utils";
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Lock-free counter: it returns the current value and advances it with compareAndSet, retrying
     * if another thread moved it first. After 0x00FFFFFF is handed out, the next value is 1.
     */
    private static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static void setViewId(View view) {
        // Below API 17 the platform has no View.generateViewId, so the local counter is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setId(generateViewId());
        } else {
            view.setId(View.generateViewId());
        }
    }

    public static Integer getProfileIdFromPayLoad(String payLoadJson) {
        // Starts as the whole payload so that a bare number still works: "42" is not a JSON
        // object, the parse throws JSONException, and parseInt("42") returns 42.
        String profileIDVal = payLoadJson;
        try {
            JSONObject jObj = new JSONObject(payLoadJson);
            profileIDVal = jObj.getString("ProfileID");

        } catch (JSONException e) {
            // the key might not exist so do nothing.
        } catch (Exception e) {
            Log.e(TAG, "unable to getProfileIdFromPayLoad exception", e);
            profileIDVal = "";
        }
        // Any value that is not an integer string makes parseInt throw NumberFormatException out
        // to the caller.
        return Integer.parseInt(profileIDVal);
    }

    /*
     * Call webview method of same name, to allow remote debugging
     */
    public static void EnableWebContentsDebugging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception ex) {
                Log.e(TAG, "Un expected exception", ex);
            }
        }
    }

    public static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line, the last one included, gets a trailing newline; on a read error the
                // text gathered so far is returned, and the stream is still closed.
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
