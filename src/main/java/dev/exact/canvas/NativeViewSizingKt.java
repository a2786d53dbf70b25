/*
 * Reads a message's props string as a JSON object. It gives a new empty object when the string is
 * missing, empty or not valid JSON.
 */
package dev.exact.canvas;

import org.json.JSONObject;

import unnamed.Failure;

public final class NativeViewSizingKt {
    public static final JSONObject moduleProps(JSONObject message) {
        String raw = message.optString("props");
        // optString returns an empty string for a missing key, so this one check covers both
        // cases.
        if (raw.length() <= 0) {
            raw = null;
        }
        if (raw != null) {
            Object parsed;
            try {
                parsed = new JSONObject(raw);
            } catch (Throwable it) {
                // Any parse error becomes a Failure value instead of propagating to the caller.
                parsed = new Failure(it);
            }
            JSONObject result = (JSONObject) (!(parsed instanceof Failure) ? parsed : null);
            if (result != null) {
                return result;
            }
        }
        return new JSONObject();
    }
}
