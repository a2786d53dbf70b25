/*
 * Stand-in for Play services' identity-credentials service, to which credentials-play-services-auth
 * hands a credential-state signal: the client it gets passes the signal on to the provider
 * (CredentialDevice), which takes it, so the signal succeeds. No other call of the client is made
 * here, and none is stood in for.
 */
package dev.exact.app;

import android.content.Context;

import com.google.android.gms.identitycredentials.IdentityCredentialClient;
import com.google.android.gms.identitycredentials.IdentityCredentialManager;
import com.google.android.gms.identitycredentials.SignalCredentialStateResponse;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = IdentityCredentialManager.Companion.class, isInAndroidSdk = false)
public class ShadowIdentityCredentialManager {
    @Implementation
    protected IdentityCredentialClient getClient(Context context) {
        return (IdentityCredentialClient) Proxy.newProxyInstance(IdentityCredentialClient.class.getClassLoader(),
                new Class<?>[] {IdentityCredentialClient.class}, (client, method, args) -> {
                    if (!method.getName().equals("signalCredentialState")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return Tasks.forResult(new SignalCredentialStateResponse());
                });
    }
}
