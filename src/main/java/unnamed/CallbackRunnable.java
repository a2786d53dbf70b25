/*
 * Runnable that delivers a credential result later: kind 0 does what the lambda of
 * CredentialProviderPlayServicesImpl it stood for does (the callback gets the error the ref holds),
 * and any other kind completes the target with the result's error.
 */
package unnamed;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

public final class CallbackRunnable implements Runnable {
  public final byte kind;
  public final CredentialCall target;
  public final ErrorRef result;

  public CallbackRunnable(CredentialCall target, ErrorRef result, byte kind) {
      this.kind = kind;
      this.target = target;
      this.result = result;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        target.complete(result.value);
        return;
      default:
        target.complete(result.value);
        return;
    }
  }
}
