/*
 * Reads optional strings from JSON messages and builds the state record sent for a refused frame.
 */
package dev.exact.canvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FrameGuestKt {
    public static final String partition(JSONObject json) {
        json.getClass();
        // Missing and JSON null both give null rather than a string.
        if (json.isNull("partition")) {
            return null;
        }
        return json.optString("partition");
    }
    
    public static final String refusalRecord(String errorName, String message, boolean partitioned) throws JSONException {
        errorName.getClass();
        message.getClass();
        // The record describes an empty, idle page with no history, controlled by "person",
        // carrying the error name, the message and the partitioned flag.
        String json = new JSONObject().put("url", "").put("destination", "")
            .put("navigationId", 0).put("navigationType", "push").put("title", "")
            .put("icons", new JSONArray()).put("canGoBack", false).put("canGoForward", false)
            .put("loading", false).put("partitioned", partitioned).put("controller", "person")
            .put("error", errorName).put("message", message).put("recovering", false).toString();
        json.getClass();
        return json;
    }
    
    public static final String text(JSONObject json, String key) {
        json.getClass();
        key.getClass();
        // Missing or JSON null gives an empty string, so callers never see null.
        if (json.isNull(key)) {
            return "";
        }
        return json.optString(key);
    }
}
