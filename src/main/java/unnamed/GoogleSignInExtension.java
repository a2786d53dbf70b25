/*
 * Serves sign-in calls through Android's Credential Manager. later() checks the caller and the app
 * state, parses a FedCmRequest and files a PendingSignIn under a fresh CancellationSignal, then
 * queues it on the credential sheets; startSignIn asks the CredentialRequester for a credential,
 * and toCredentialResult turns a returned Google ID token into the JSON reply. pendingRequests is
 * the shared state: every reply path removes the signal before answering, so each request answers
 * at most once, and the cancel paths and isRequestActive end entries early. preventSilentAccess
 * bumps a "signOut" counter and sets "requireUI" in preferences, which blocks auto-selection until
 * an interactive sign-in succeeds.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CredentialProviderFactory;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException;

import dev.exact.canvas.Cause;
import dev.exact.canvas.CredentialSheets;
import dev.exact.canvas.ExactExtension;
import dev.exact.canvas.ExtensionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in extension: answers {@code identity}, {@code preventSilentAccess} and
 * {@code getIdentityCapabilities} through Credential Manager and Sign in with Google.
 */
public final class GoogleSignInExtension extends ExactExtension {
  public static final ResponseErrors responseErrors = new ResponseErrors();

  /** Answers the extension's synchronous reads (the roster's reader for "sign-in"). */
  public static final SignInReader helper = new SignInReader();

  /**
   * Read through getValue() and cast to CredentialManager at each use; the byte given to
   * ExtensionValueProvider picks what it builds, 3 here and 4 for prefs.
   */
  public final LazyHolder credentialManager;

  /** Requests whose reply has not been sent yet, keyed by their cancellation signal. */
  public final LinkedHashMap<CancellationSignal, PendingSignIn> pendingRequests;

  /** Stores the sign-out counter and the "requireUI" flag. */
  public final LazyHolder prefs;

  public GoogleSignInExtension(ExtensionContext context) {
    super(context);
    this.credentialManager = new LazyHolder(new ExtensionValueProvider(context, (byte) 3));
    this.pendingRequests = new LinkedHashMap<>();
    this.prefs = new LazyHolder(new ExtensionValueProvider(context, (byte) 4));
  }

  /** Replies to a request without going through the credential sheets. */
  public static final void completeRequest(GoogleSignInExtension extension, CancellationSignal signal, JSONObject result) {
    // Removing first means a second reply for the same signal finds no entry and does nothing, so
    // the callback runs at most once.
    PendingSignIn pending = extension.pendingRequests.remove(signal);
    if (pending != null) {
      pending.callback.invoke(result);
    }
  }

  /**
   * Does nothing when isRequestActive fails; that check has already replied with AbortError if the
   * activity changed.
   */
  public static final void startSignIn(GoogleSignInExtension extension, FedCmRequest request, PendingSignIn pending,
      Activity activity, CancellationSignal signal, boolean mayAutoSelect) {
    LazyHolder prefs = extension.prefs;
    if (isRequestActive(extension, signal, activity)) {
      try {
        // Snapshot of the sign-out counter, handed to SignInResultCallback so that a reply can
        // later be compared against the counter's value at that time.
        long signOut = ((SharedPreferences) prefs.getValue()).getLong("signOut", 0L);
        // Auto-selection needs a passive request that allows it and no pending demand for interaction.
        boolean autoSelect;
        if (mayAutoSelect) {
          boolean requireUi = ((SharedPreferences) prefs.getValue()).getBoolean("requireUI", false);
          // Example: a passive request (active false) with autoSelect true and interactionRequired
          // false auto-selects while requireUI is false, but not once preventSilentAccess has set
          // requireUI to true.
          if (!request.active && request.autoSelectEnabled && (!request.mediationRequired && !requireUi)) {
            autoSelect = true;
          } else {
            autoSelect = false;
          }
        } else {
          autoSelect = false;
        }
        CredentialOption option = request.createRequestOption(mayAutoSelect, autoSelect);
        ArrayList options = new ArrayList<>();
        options.add(option);
        GetCredentialRequest signInRequest = new GetCredentialRequest(CollectionHelpers.toList(options), null, false, null, false);
        // Recorded so cancelRequest knows which activity's provider UI to cancel; it stays null
        // until the request gets this far.
        pending.activity = activity;
        CredentialManager manager = (CredentialManager) extension.credentialManager.getValue();
        Executor mainExecutor = activity.getMainExecutor();
        manager.getCredentialAsync(activity, signInRequest, signal, mainExecutor,
            new SignInResultCallback(pending, extension, signal, activity, autoSelect, signOut, request, mayAutoSelect));
        return;
      } catch (IllegalArgumentException e) {
        // An IllegalArgumentException raised while building the option or request becomes a
        // TypeError; any other exception becomes IdentityCredentialError, named by the exception's
        // simple class name.
        finishRequest(extension, signal, ResponseErrors.error("TypeError", "invalid Google sign-in options", null));
        return;
      } catch (Exception e) {
        finishRequest(extension, signal, ResponseErrors.error("IdentityCredentialError", e.getClass().getSimpleName(), null));
        return;
      }
    }
  }

  /**
   * Returns an error object for a sign-out race or for a credential of another type, and throws
   * GoogleIdTokenParsingException when the Google ID token bundle cannot be read or has an empty id or
   * token.
   */
  public static final JSONObject toCredentialResult(GoogleSignInExtension extension, GetCredentialResponse response,
      boolean autoSelected, long signOut) throws JSONException, GoogleIdTokenParsingException {
    LazyHolder prefs = extension.prefs;
    // Example: an auto-selected request started with counter 2; if preventSilentAccess raised it
    // to 3 in the meantime, the credential is dropped with AbortError.
    if (autoSelected && ((SharedPreferences) prefs.getValue()).getLong("signOut", 0L) != signOut) {
      return ResponseErrors.error("AbortError", "sign-out superseded automatic selection", null);
    }
    Credential credential = response.getCredential();
    if (credential instanceof CustomCredential
        && credential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {
      Bundle data = credential.getData();
      String idToken;
      try {
        String id = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID");
        idToken = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN");
        String displayName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME");
        String familyName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME");
        String givenName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME");
        // From API 33 the picture URI is read through Api33Helpers; older levels use the untyped
        // getParcelable.
        Uri pictureUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? (Uri) Api33Helpers.getProfilePictureUri(data)
            : (Uri) data.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI");
        String phoneNumber = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER");
        // The rebuilt bundle is not used; only the checks below decide whether the credential is valid.
        Bundle credentialBundle = new Bundle();
        credentialBundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", id);
        credentialBundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken);
        credentialBundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME", displayName);
        credentialBundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME", familyName);
        credentialBundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME", givenName);
        credentialBundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER", phoneNumber);
        credentialBundle.putParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI",
            pictureUri);
        // A missing id or token makes length() throw, and the catch below wraps that too, so both
        // null and empty values end as GoogleIdTokenParsingException.
        if (id.length() <= 0) {
          throw new IllegalArgumentException("id should not be empty");
        }
        if (idToken.length() <= 0) {
          throw new IllegalArgumentException("idToken should not be empty");
        }
      } catch (Exception e) {
        throw new GoogleIdTokenParsingException(e);
      }
      // Only an interactive sign-in with no sign-out since it started clears requireUI, which lets
      // later passive requests auto-select again.
      if (((SharedPreferences) prefs.getValue()).getLong("signOut", 0L) == signOut && !autoSelected) {
        ((SharedPreferences) prefs.getValue()).edit().remove("requireUI").apply();
      }
      String handle = UUID.randomUUID().toString();
      // isAutoSelected is always false and configURL is fixed; handle is a new random UUID on
      // every call, so repeated sign-ins never share one.
      JSONObject result = new JSONObject().put("type", "identity").put("id", "")
          .put("configURL", "https://accounts.google.com/gsi/fedcm.json").put("isAutoSelected", false)
          .put("token", idToken).put("handle", handle);
      return result;
    }
    // Any credential that is not a CustomCredential of the Google ID token type ends up here.
    return ResponseErrors.error("IdentityCredentialError", "Credential Manager returned a different credential type", null);
  }

  /** Replies to a request through the credential sheets. */
  public static final void finishRequest(GoogleSignInExtension extension, CancellationSignal signal, JSONObject result) {
    // Unlike completeRequest, the callback is not called directly: a BoundAction carrying the
    // pending entry and the result goes to the sheets' finish for this signal.
    PendingSignIn pending = extension.pendingRequests.remove(signal);
    if (pending == null) {
      return;
    }
    extension.getContext().getCredentials().finish(signal, new BoundAction(pending, result, (byte) 7));
  }

  /** True while the request is pending and its activity is still the live one; otherwise it is aborted. */
  public static final boolean isRequestActive(GoogleSignInExtension extension, CancellationSignal signal, Activity activity) {
    // A signal that has already been answered or cancelled returns false without a second reply.
    if (!extension.pendingRequests.containsKey(signal)) {
      return false;
    }
    // The activity must still be the context's current one; a recreated activity is a different
    // instance and counts as ended.
    if (extension.getContext().getActivity() == activity && !activity.isFinishing() && !activity.isDestroyed()) {
      return true;
    }
    finishRequest(extension, signal, ResponseErrors.error("AbortError", "the initiating activity ended", null));
    return false;
  }

  /**
   * Removes the entry, cancels the provider UI if sign-in had reached an activity, then finishes
   * the signal with a BoundCall that carries the reason.
   */
  public final void cancelRequest(CancellationSignal signal, String reason) {
    PendingSignIn pending = pendingRequests.remove(signal);
    if (pending == null) {
      return;
    }
    Activity activity = pending.activity;
    if (activity != null) {
      getContext().getCredentials().cancelingProvider(activity);
    }
    getContext().getCredentials().finish(signal, new BoundCall(signal, pending, reason, (byte) 14));
  }

  /** Runs the actions that waited for the app to be resumed. */
  public final void runPendingActions() {
    // When not resumed, actions stay in place; resumed() calls this again.
    if (getContext().getResumed()) {
      Collection collection = pendingRequests.values();
      for (Object entry : CollectionHelpers.toList(collection)) {
        PendingSignIn pending = (PendingSignIn) entry;
        Callback action = pending.pendingAction;
        if (action == null) {
          continue;
        }
        // Cleared before invoking, so each action runs once even if it leads back into this
        // method.
        pending.pendingAction = null;
        action.invoke();
      }
    }
  }

  /**
   * Builds one BoundCall per signal and hands them all to cancelAll in a single call; sizeHint
   * only presizes the list.
   */
  public final void cancelRequests(Collection signals, String reason) {
    CredentialSheets credentials = getContext().getCredentials();
    Iterable iterable = signals;
    ArrayList list = new ArrayList<>(IterableHelpers.sizeHint(iterable));
    for (CancellationSignal signal : (Iterable<CancellationSignal>) iterable) {
      list.add(new BoundCall(this, signal, reason, (byte) 13));
    }
    credentials.cancelAll(list);
  }

  @Override
  public final void cancel(int requestId) {
    // Matches are collected first and cancelled afterwards, so pendingRequests is not changed
    // while it is iterated; several entries may share a requestId, and an entry with a null
    // requestId never matches.
    LinkedHashMap<CancellationSignal, PendingSignIn> matching = new LinkedHashMap<>();
    for (Map.Entry<CancellationSignal, PendingSignIn> entry : pendingRequests.entrySet()) {
      Integer id = entry.getValue().requestId;
      if (id == null || id.intValue() != requestId) {
        continue;
      }
      matching.put(entry.getKey(), entry.getValue());
    }
    cancelRequests(matching.keySet(), "the call was let go");
  }

  @Override
  public final void later(String method, JSONObject init, ResultCallback callback) {
    // Shorter form: no token and Cause.none as the origin.
    later(method, init, null, Cause.none, callback);
  }

  @Override
  public final void later(String method, JSONObject init, Object token, Cause origin, ResultCallback callback) {
    switch (method) {
      case "identity": {
        // Identity calls are refused unless origin.getApp() holds, then unless there is a visible,
        // live activity.
        if (!origin.getApp()) {
          callback.invoke(ResponseErrors.error("NotAllowedError", "person-required", null));
          break;
        }
        Activity activity = getContext().getActivity();
        if (activity == null || !getContext().getVisible() || activity.isFinishing() || activity.isDestroyed()) {
          callback.invoke(ResponseErrors.error("NotAllowedError", "the app is not in front", null));
          break;
        }
        final FedCmRequest request;
        try {
          if (false) {
            throw (IdentityRequestException) null;
          }
          // The FedCmRequest constructor checks init and signals a refusal with a RequestRejection
          // (IdentityRequestException) that carries the DOM error name; a null message is replaced before replying.
          request = new FedCmRequest(init);
        } catch (IdentityRequestException rejection) {
          String message = rejection.getMessage();
          if (message == null) { message = ""; }
          callback.invoke(ResponseErrors.error(rejection.errorName, message, null));
          break;
        }
        Context application = getContext().getApplication();
        // A nonzero availability result means Play services cannot serve the request: active
        // requests get NotSupportedError, passive ones NetworkError.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application, CredentialProviderPlayServicesImpl.MIN_GMS_APK_VERSION) != 0) {
          callback.invoke(ResponseErrors.error(
              request.active ? "NotSupportedError" : "NetworkError",
              "Google Play services cannot serve Sign in with Google here",
              null));
          break;
        }
        // These options are only written to the journal; the request goes ahead without them.
        if (!request.provider.isNull("loginHint")) {
          getContext().journal("sign-in: Android cannot apply loginHint");
        }
        if (!request.provider.isNull("fields")) {
          getContext().journal("sign-in: Google determines the ID token's fields");
        }
        if (!request.active && request.domainHint != null) {
          getContext().journal("sign-in: Google accepts domainHint only on its button flow");
        }
        // This signal stays the request's key for its whole life: the map key, the sheet handle
        // and the cancellation token later passed to getCredential.
        CancellationSignal handle = new CancellationSignal();
        PendingSignIn pending = new PendingSignIn(origin.getRequest(), callback);
        pendingRequests.put(handle, pending);
        // The third argument is true for passive requests; SignInLauncher holds every argument
        // startSignIn takes except mayAutoSelect.
        getContext().getCredentials().enqueue(
            handle,
            activity,
            !request.active,
            new BoundAction(this, handle, (byte) 6),
            new SignInLauncher(pending, this, request, activity, handle));
        break;
      }
      case "getIdentityCapabilities": {
        Context application = getContext().getApplication();
        callback.invoke(ResponseErrors.value(
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application, CredentialProviderPlayServicesImpl.MIN_GMS_APK_VERSION) == 0));
        break;
      }
      case "preventSilentAccess": {
        // Once the credential session has ended, which destroy() triggers, sign-out is refused.
        if (getContext().getCredentials().getEnded()) {
          callback.invoke(ResponseErrors.error("AbortError", "the session ended", null));
          break;
        }
        SharedPreferences preferences = (SharedPreferences) prefs.getValue();
        // Raises the counter (say 4 to 5) and sets requireUI in one synchronous commit; any
        // auto-selected sign-in started at 4 is then aborted in toCredentialResult.
        boolean persisted = preferences.edit()
            .putLong("signOut", preferences.getLong("signOut", 0L) + 1)
            .putBoolean("requireUI", true)
            .commit();
        if (!persisted) {
          callback.invoke(ResponseErrors.error("IdentityCredentialError", "could not persist the requirement for interactive sign-in", null));
          break;
        }
        CancellationSignal handle = new CancellationSignal();
        // Registered before clearing so that clearCallback and the catch below can answer through
        // completeRequest.
        pendingRequests.put(handle, new PendingSignIn(origin.getRequest(), callback));
        try {
          ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
          Executor mainExecutor = getContext().getApplication().getMainExecutor();
          ClearStateCallback clearCallback = new ClearStateCallback(this, handle, (byte) 5);
          // With no provider able to clear credential state, the callback gets
          // ClearCredentialUnsupportedException directly; the preference changes made above remain.
          CredentialProvider provider = new CredentialProviderFactory(getContext().getApplication())
              .getBestAvailableProvider("androidx.credentials.TYPE_CLEAR_CREDENTIAL_STATE", false);
          if (provider == null) {
            clearCallback.onError(new ClearCredentialUnsupportedException());
            break;
          }
          provider.onClearCredential(clearRequest, handle, mainExecutor, clearCallback);
        } catch (Exception e) {
          // Answers directly rather than through the sheets, since this request was never queued
          // there.
          completeRequest(
              this,
              handle,
              ResponseErrors.error("IdentityCredentialError", e.getClass().getSimpleName(), null));
        }
        break;
      }
      default:
        callback.invoke(ResponseErrors.error("NotSupportedError", method + " is not built on Android (LLP 1133.014)", null));
        break;
    }
  }

  @Override
  public final void resumed() {
    // Signals that the getIdentityCapabilities answer may have changed, then runs whatever waited
    // for resume.
    getContext().changed("sign-in.getIdentityCapabilities");
    runPendingActions();
  }

  @Override
  public final void update(View view, JSONObject props) {
    GoogleButton button;
    // Views that are not a GoogleButton are left unchanged.
    if (view instanceof GoogleButton) {
      button = (GoogleButton) view;
    } else {
      button = null;
    }
    if (button != null) {
      button.set(props);
    }
  }

  @Override
  public final View view(String tag, String type, String name,
                         Context context, JSONObject props, ErrorCallback send) {
    // Only this tag builds a view; any other tag is reported and null is returned.
    if (tag.equals("exact-sign-in-button")) {
      GoogleButton button = new GoogleButton(context);
      button.setOnClickListener(new SignInClickListener(send));
      button.set(props);
      return button;
    }
    ErrorReporter.report("no view " + tag);
    return null;
  }

  @Override
  public final void dispose(List journeys) {
    // Only writes one journal entry per token; nothing is answered.
    for (String token : (List<String>) journeys) {
      getContext().journal("dispose sign-in " + token + ": its reply was dropped");
    }
  }

  @Override
  public final void destroy(Callback answer) {
    // answer is called as soon as endSession returns.
    getContext().getCredentials().endSession(new ReceiverAction(this, (byte) 16));
    answer.invoke();
  }
}
