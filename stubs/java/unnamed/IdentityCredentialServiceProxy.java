/*
 * Stand-in for the binder proxy of Play services' IIdentityCredentialService.
 */
package unnamed;

import android.os.IBinder;

public final class IdentityCredentialServiceProxy extends RemoteServiceProxy implements IdentityCredentialService {
    public IdentityCredentialServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
    }
}
