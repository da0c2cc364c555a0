package com.alreren.kogamaplugin.simpleui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class KogamaAlertDialog {

    /**
     * Builds and shows a dialog with the message and two buttons; a null listener just closes it.
     */
    public static void CreateKogamaAlertDialog(Context context,
                                               DialogInterface.OnClickListener positiveListener,
                                               DialogInterface.OnClickListener negativeListener,
                                               String positiveText, String negativeText, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }
}
