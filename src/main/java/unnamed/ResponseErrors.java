/*
 * Reply objects of the sign-in extension: an error carries the DOM error name and a message (and,
 * when given, Android details under "android"); a value reply carries the answer under "value".
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseErrors {
    public static JSONObject error(String name, String message, Object extra) {
        try {
            JSONObject reply = new JSONObject().put("error", name).put("message", message);
            if (extra != null) {
                reply.put("android", extra);
            }
            return reply;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static JSONObject value(Object value) {
        try {
            return new JSONObject().put("value", value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
