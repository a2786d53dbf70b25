/*
 * Two-argument callback that forwards to one of two fixed handlers, passing the three arguments
 * stored at construction and then the two given at the call.
 */
package dev.exact.canvas;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;

import org.json.JSONObject;

import unnamed.CallContext;
import unnamed.ErrorCallback;
import unnamed.ModuleCallback;

// Two-argument callback whose body is chosen by the selector
public final class DispatchFunction implements ErrorCallback {
   public final byte $selector;
   public final Object arg0;
   public final Object arg1;
   public final Object arg2;

   public DispatchFunction(Object arg0, Object arg1, Object arg2, byte selector) {
      this.$selector = selector;
      this.arg0 = arg0;
      this.arg1 = arg1;
      this.arg2 = arg2;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      byte selector = this.$selector;
      Object third = this.arg2;
      Object second0 = this.arg1;
      Object first0 = this.arg0;
      // Only selector 0 reaches the Auth handler; every other value goes to the Presence handler.
      switch(selector) {
      case 0:
         return Auth.launch_custom_tab$lambda$2((Auth.Wait)first0, (ExactActivity)second0, (String)third, (Intent)first, (Bundle)second);
      default:
         return Presence.url_unlock_result$lambda$19((ModuleCallback)first0, (Presence.Sealed)second0, (CallContext)third, (BiometricPrompt.CryptoObject)first, (JSONObject)second);
      }
   }
}
