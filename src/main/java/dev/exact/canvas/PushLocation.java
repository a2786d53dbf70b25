/*
 * Every field is fetched by key through the callback passed to of, and any field may come back
 * null. The first non-blank string found wins, while a missing field or a body that does not parse
 * yields null instead of an error.
 */
package dev.exact.canvas;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ResultCallback;
import unnamed.StringUtils;

/**
 * A push's navigation target.
 */
public final class PushLocation {

    public static final PushLocation INSTANCE = new PushLocation();

    private PushLocation() {
    }

    /**
     * The push's navigation target, or null: the flat `navigate` field, else, for a
     * push carrying `experienceId` or `scopeKey`, the `navigate` field of its JSON body.
     */
    public final String of(final ResultCallback get) {
        // A navigate field that is present but blank, such as "  ", is passed over and the
        // search goes on to the body.
        final String direct = (String) get.invoke("navigate");
        if (direct != null && !StringUtils.isBlank(direct)) {
            return direct;
        }
        // Without either marker field, the body is never parsed.
        if (get.invoke("experienceId") == null && get.invoke("scopeKey") == null) {
            return null;
        }
        final String bodyText = (String) get.invoke("body");
        if (bodyText == null) {
            return null;
        }
        try {
            final Object nested = new JSONObject(bodyText).opt("navigate");
            // A nested value that is not a string, such as the number 5, gives null.
            final String located = nested instanceof String s ? s : null;
            return (located == null || StringUtils.isBlank(located)) ? null : located;
        } catch (final JSONException invalid) {
            return null;
        }
    }
}
