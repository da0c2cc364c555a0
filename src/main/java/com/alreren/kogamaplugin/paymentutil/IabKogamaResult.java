package com.alreren.kogamaplugin.paymentutil;

/**
 * Pairs a numeric response code with a message from a payment step. Success means the code is
 * exactly 200, so the default -1 or any other code counts as failure.
 */
public class IabKogamaResult {

    int mResponse = -1;
    String mMessage;

    private static int success = 200;

    public IabKogamaResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == success; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }

}
