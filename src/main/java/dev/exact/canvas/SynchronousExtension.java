/*
 * Pairs a two-argument read callback with a factory that makes an ExactExtension from an
 * ExtensionContext. Invoking it calls the factory, and read is only stored and returned.
 */
package dev.exact.canvas;

import android.content.Context;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SynchronousExtension implements Function1 {
   private final Function2<Context, JSONObject, JSONObject> read;
   private final Function1<ExtensionContext, ExactExtension> make;

   public SynchronousExtension(Function2<Context, JSONObject, JSONObject> read, Function1<ExtensionContext, ExactExtension> make) {
      this.read = read;
      this.make = make;
   }

   public final Function2<Context, JSONObject, JSONObject> getRead() {
      return this.read;
   }

   public ExactExtension invoke(ExtensionContext context) {
      return this.make.invoke(context);
   }

   /**
    * Generic entry point from Function1; it casts the argument and forwards to the typed
    * invoke.
    */
   @Override
   public Object invoke(Object context) {
      return this.invoke((ExtensionContext)context);
   }
}
