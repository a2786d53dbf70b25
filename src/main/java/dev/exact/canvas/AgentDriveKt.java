/*
 * Helpers for agent-drive code. One checks whether the environment marks an agent run, which it
 * does when the value is "1" or "live". The other builds the single-key error objects that agent
 * replies use.
 */
package dev.exact.canvas;

import android.system.Os;

import org.json.JSONObject;

import unnamed.Equality;

public final class AgentDriveKt {
    public static final boolean agentCarried() {
        String carrier = Os.getenv("EXACT_AGENT");
        return Equality.areEqual(carrier, "1") || Equality.areEqual(carrier, "live");
    }

    /**
     * A JSONException from put is rethrown as an unchecked exception, so callers need no try
     * block.
     */
    static final JSONObject problem(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
