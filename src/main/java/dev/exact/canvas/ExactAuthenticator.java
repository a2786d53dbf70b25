/*
 * The platform prompt an extension supplies for presence checks. configure may adjust the key
 * that a sealed item is bound to (Presence re-applies its policy afterwards); authenticate runs the
 * prompt for the given authenticator mask and answers done once: the authorised crypto object and
 * null on a pass, or null and an outcome {error, message} when the prompt did not pass.
 */
package dev.exact.canvas;

import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;

import org.json.JSONObject;

import unnamed.ErrorCallback;

public interface ExactAuthenticator {
    void configure(KeyGenParameterSpec.Builder builder);

    void authenticate(BiometricPrompt.CryptoObject crypto, int authenticators, String reason, String caller,
            ErrorCallback<BiometricPrompt.CryptoObject, JSONObject, Object> done);
}
