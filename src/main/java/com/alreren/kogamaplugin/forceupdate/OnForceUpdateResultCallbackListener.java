/*
 * Turns the force-update decision into action on the main thread. It either runs the start-game
 * callback or shows a dialog whose Update button opens the store listing for this package. Posting
 * to the main looper lets the checker call it from its worker thread.
 */
package com.alreren.kogamaplugin.forceupdate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alreren.kogamaplugin.KogamaApplication;
import com.alreren.kogamaplugin.simpleui.KogamaAlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OnForceUpdateResultCallbackListener {

    private static final String TAG = "Kogama.OnForceUpdResult";

    private Context context;
    private ForceUpdateChecker.IStartGame startGame;

    public OnForceUpdateResultCallbackListener(ForceUpdateChecker.IStartGame startGame, Context context) {
        this.startGame = startGame;
        this.context = context;
    }

    /**
     * The result comes from a worker thread, but dialogs and the game start must run on the main
     * thread, so the work is posted. Exceptions inside are logged, not rethrown, so a failure here
     * leaves the game not started.
     */
    public void OnForceUpdateResult(final boolean forceUpdateRequired) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (forceUpdateRequired) {
                        String message = "Please update KoGaMa app";
                        // The test flag is cleared so the forced dialog appears only once. The
                        // next check then uses the server's real answer.
                        if (KogamaApplication.testMode == KogamaApplication.TestMode.ForceUpdate) {
                            message += " Force update test";
                            KogamaApplication.testMode = KogamaApplication.TestMode.None;
                        }
                        // Releases the start callback once an update is demanded, so this listener
                        // no longer holds a way into the game.
                        OnForceUpdateResultCallbackListener.this.startGame = null;
                        KogamaAlertDialog.CreateKogamaAlertDialog(context,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        gotoMarketplace();
                                    }
                                }, null, "Update","Cancel",message);
                    } else {
                        startGame.Execute();
                    }
                } catch (Exception e) {
                    Log.e(TAG,"Unexpected exception", e);
                }
            }});
    }

    private void gotoMarketplace() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The timestamp uses the default locale and time zone and is appended to the store URI
            // as the dateNow query parameter.
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();
            String dateStr = dateFormat.format(date);
            Log.i(TAG, dateStr);

            String url = "market://details?id="+ context.getPackageName()+
                    "&dateNow=" + dateStr;
            Log.i(TAG, url);
            intent.setData(Uri.parse(url));
            // A market URI needs an installed app that handles it. Otherwise startActivity throws
            // ActivityNotFoundException, which the catch below logs.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG,"Unexpected exception", e);
        }
    }

}
