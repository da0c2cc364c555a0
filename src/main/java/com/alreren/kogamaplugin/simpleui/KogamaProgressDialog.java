/*
 * Wraps a ProgressDialog that appears on construction and cannot be cancelled by the user, so it
 * stays until its owner calls Remove.
 */
package com.alreren.kogamaplugin.simpleui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A modal progress dialog, shown as soon as it is made.
 */
public class KogamaProgressDialog {

    private final ProgressDialog progressDialog;

    public KogamaProgressDialog(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void Remove() {
        progressDialog.dismiss();
    }
}
