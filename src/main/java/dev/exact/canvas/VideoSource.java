/*
 * Video source that targets attach to and detach from, and that takes settings as JSON.
 */
package dev.exact.canvas;

import org.json.JSONObject;

import unnamed.Callback;

public interface VideoSource {
   void add(Object target);

   void apply(JSONObject settings);

   boolean attach(Object target);

   Object getCamera();

   void remove(Object target);

   <T> T shared(String key, Callback create);
}
