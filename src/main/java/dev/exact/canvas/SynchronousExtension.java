/*
 * Pairs a two-argument read callback with a factory that makes an ExactExtension from an
 * ExtensionContext. Invoking it calls the factory, and read is only stored and returned.
 */
package dev.exact.canvas;

import unnamed.ComposeLambda;
import unnamed.ErrorCallback;

public final class SynchronousExtension implements ComposeLambda {
   private final ErrorCallback read;
   private final ComposeLambda make;

   public SynchronousExtension(ErrorCallback read, ComposeLambda make) {
      super();
      this.read = read;
      this.make = make;
   }

   public final ErrorCallback getRead() {
      return this.read;
   }

   public ExactExtension invoke(ExtensionContext context) {
      return (ExactExtension)this.make.invoke(context);
   }

   /**
    * Generic entry point from ComposeLambda; it casts the argument and forwards to the typed
    * invoke.
    */
   @Override
   public Object invoke(Object context) {
      return this.invoke((ExtensionContext)context);
   }
}
