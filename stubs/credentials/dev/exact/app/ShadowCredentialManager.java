/*
 * Stand-in for the system's Credential Manager service (android.credentials.CredentialManager),
 * which on a device hands each request to the credential provider and its sheet: here the provider
 * is CredentialDevice, which answers through the caller's executor as the service does. While the
 * device refuses, requests stay open, as Robolectric's service leaves them.
 */
package dev.exact.app;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (!CredentialDevice.answering()) return;
        try {
            GetCredentialResponse response = CredentialDevice.get(context, request);
            executor.execute(() -> callback.onResult(response));
        } catch (GetCredentialException e) {
            executor.execute(() -> callback.onError(e));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.toString())));
        }
    }

    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        if (!CredentialDevice.answering()) return;
        try {
            CreateCredentialResponse response = CredentialDevice.create(context, request);
            executor.execute(() -> callback.onResult(response));
        } catch (CreateCredentialException e) {
            executor.execute(() -> callback.onError(e));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, e.toString())));
        }
    }

    /** The provider keeps no sign-in state for the app, so there is nothing to clear but to say so. */
    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        if (!CredentialDevice.answering()) return;
        executor.execute(() -> callback.onResult(null));
    }
}
