/*
 * The prompt's answer for a presence check that opens a sealed item: (crypto, outcome) goes to
 * Presence.unlockDone with the item and the request's reply channels.
 */
package dev.exact.canvas;

import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;

import unnamed.CallContext;
import unnamed.ErrorCallback;
import unnamed.ModuleCallback;

public final class PresenceCallback implements ErrorCallback<BiometricPrompt.CryptoObject, JSONObject, Object> {
    public final ModuleCallback deliver;
    public final Presence.Sealed sealed;
    public final CallContext answer;
    public final byte kind;

    public PresenceCallback(ModuleCallback deliver, Presence.Sealed sealed, CallContext answer, byte kind) {
        this.deliver = deliver;
        this.sealed = sealed;
        this.answer = answer;
        this.kind = kind;
    }

    @Override
    public Object invoke(BiometricPrompt.CryptoObject crypto, JSONObject outcome) {
        return Presence.unlockDone(deliver, sealed, answer, crypto, outcome);
    }
}
