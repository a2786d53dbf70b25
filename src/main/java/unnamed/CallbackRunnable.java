/*
 * Runnable that delivers a credential result later: kind 0 passes the target and the result to
 * CredentialProviderPlayServicesImpl's static handler, and any other kind completes the target
 * with the result's error.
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
        CredentialProviderPlayServicesImpl.$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o(target, result);
        return;
      default:
        target.complete(result.error);
        return;
    }
  }
}
