/*
 * Serves as a two-way callback whose behaviour is fixed by the kind byte set in each constructor.
 * Kind 0, from the boolean-first constructor, passes a result code and Intent to
 * FilePicker.onPickResult together with the stored callback, context, list and handler. Kind 1
 * builds a GetCredentialRequest from passkey JSON. On API 35 and above with the flag set, it binds a
 * conditional request to the extension's webauthn fields. Otherwise it asks the extension's
 * CredentialManager on the activity's main executor. Both kinds report their outcome through a
 * ResultCallback, and checked exceptions leave unwrapped through sneakyThrow.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.widget.EditText;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerViewHandler;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PendingGetCredentialRequest;

import dev.exact.canvas.FilePicker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CredentialRequestHandler implements ErrorCallback {

    /**
     * Chooses the branch in invoke: 0 selects the file-pick result, and any other value
     * (constructors only set 1) selects the credential request. The four Object fields hold
     * different types for each kind and are cast back in invoke.
     */
    public final byte kind;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * For kind 0 it is handed to onPickResult. For kind 1 it asks for the conditional, field-bound
     * get, which only runs on API 35 or later.
     */
    public final boolean flag;
    public final Object fourth;

    public CredentialRequestHandler(JSONObject first, String second, JSONObject third, boolean flag, PasskeyExtension fourth) {
        this.kind = 1;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
        this.fourth = fourth;
    }

    @Override
    public final Object invoke(Object resultCode, Object data) {
        try {
            switch (kind) {
                case 0:
                    {
                        // Unboxing the result code throws NullPointerException when it is null.
                        int code = (Integer) resultCode;
                        return FilePicker.onPickResult(this.flag, (kotlin.jvm.functions.Function1) this.first, (Context) this.second, (List) this.third, (Handler) this.fourth, code, (Intent) data);
                    }
                default:
                    {
                        JSONObject options = (JSONObject) this.first;
                        String requestJson = (String) this.second;
                        JSONObject settings = (JSONObject) this.third;
                        PasskeyExtension extension = (PasskeyExtension) this.fourth;
                        // A LinkedHashSet, so the fields are bound below in the order they were
                        // added.
                        LinkedHashSet webauthnFields = extension.webauthnFields;
                        CancellationSignal cancellationSignal = (CancellationSignal) resultCode;
                        ResultCallback callback = (ResultCallback) data;
                        JSONArray optJSONArray = options.optJSONArray("allowCredentials");
                        // True when allowCredentials is missing or empty: a missing key gives
                        // length 0 and so true. The result handler receives this value.
                        boolean nothingEligible = (optJSONArray != null ? optJSONArray.length() : 0) == 0;
                        ArrayList list = new ArrayList<>();
                        list.add(new GetPublicKeyCredentialOption(requestJson));
                        // optBoolean yields false when the settings object lacks this key.
                        boolean preferImmediate = settings.optBoolean("preferImmediatelyAvailableCredentials");
                        GetCredentialRequest request = new GetCredentialRequest(ListUtils.toList(list), null, false, null, preferImmediate);
                        PasskeyResultHandler resultHandler = new PasskeyResultHandler(extension, callback, nothingEligible);
                        // When the flag is set on a device below API 35, the code takes the
                        // regular request path in the else branch, not the conditional one.
                        if (this.flag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                            // With no webauthn field there is nothing to attach to, so the
                            // callback receives a NotSupportedError object and no exception is
                            // thrown.
                            if (webauthnFields.isEmpty()) {
                                JSONObject error = new JSONObject().put("error", "NotSupportedError")
                                        .put("message",
                                        "conditional get needs a field whose autocomplete ends in webauthn");
                                callback.invoke(error);
                            } else {
                                // The ErrorRef exists before the RequestInfo so the bound
                                // callback can later reach the request that wraps it. The
                                // assignment just below closes that loop.
                                ErrorRef e = new ErrorRef();
                                PendingGetCredentialRequest conditionalCallback = new PendingGetCredentialRequest(request, new BoundCallback(extension, e, resultHandler, (byte) 11));
                                RequestInfo conditionalRequest = new RequestInfo(conditionalCallback, cancellationSignal);
                                e.value = conditionalRequest;
                                // Replaces whatever request the extension held as pending before.
                                extension.pendingRequest = conditionalRequest;
                                Iterator iterator = webauthnFields.iterator();
                                while (iterator.hasNext()) {
                                    // Every webauthn field shares the same PendingGetCredentialRequest, so
                                    // whichever field's autofill fires feeds one request.
                                    CredentialManagerViewHandler.setPendingGetCredentialRequest((EditText) iterator.next(), conditionalCallback);
                                }
                            }
                        } else {
                            Activity activity = extension.getContext().getActivity();
                            CredentialManager requester = (CredentialManager) extension.credentialManagerLazy.getValue();
                            Executor mainExecutor = activity.getMainExecutor();
                            // Passing the main executor makes the requester's callbacks run on the
                            // main thread.
                            requester.getCredentialAsync(activity, request, cancellationSignal, mainExecutor, new PasskeyGetCallback(cancellationSignal, resultHandler, callback, extension));
                        }
                        // Both kinds return the unit singleton at once. Credential outcomes arrive
                        // later through the callback.
                        return UnitValue.INSTANCE;
                    }
            }
        } catch (Throwable thrown) {
            // JSONException from put and ClassCastException from the casts both end here.
            // sneakyThrow rethrows the original throwable unchanged, and the throw keyword only
            // satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the kind 0 form used for file-pick results.
     */
    public CredentialRequestHandler(boolean flag, ResultCallback first, Context second, List third, Handler fourth) {
        this.kind = 0;
        this.flag = flag;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
