/*
 * Verifies a purchase signature. The Base64 X.509 licence key becomes an RSA public key, the
 * signed purchase data is checked against the Base64 signature, and every failure reports false
 * instead of throwing.
 */
package com.alreren.kogamaplugin.paymentutil;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the package's Play licence key.
 */
public class Security {
    private static final String TAG = "Kogama.Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * True only when signature is a valid signature of signedData under the Base64 X.509 RSA key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null and empty inputs both fail here, before any key work.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes());
            // verify returns false for a well-formed but wrong signature. A malformed one can
            // throw SignatureException instead, which the catch below handles.
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Purchase verification failed.", ex);
            return false;
        }
    }
}
