/*
 * Turns a value into JSON text. For replies, it sends back the lone "exact:answer" value in place
 * of a body that holds only that key.
 */
package dev.exact.canvas;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class ExactModuleKt {
  static final String moduleJson(Object data) {
    try {
      // Wrapping the value in an array lets plain values be written too; the brackets are cut off again.
      String array = new JSONStringer().array().value(data).endArray().toString();
      return array.substring(1, array.length() - 1);
    } catch (JSONException e) {
      // The JSONException leaves unchecked, so callers need not declare it.
      throw sneakyThrow(e);
    }
  }

  public static final String moduleReplyJson(JSONObject body) throws JSONException {
    Object res = body;
    // For example {"exact:answer":5} gives "5", while {"exact:answer":5,"x":1} is written whole.
    if (body.length() == 1 && body.has("exact:answer")) {
      res = body.get("exact:answer");
    }
    return moduleJson(res);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
