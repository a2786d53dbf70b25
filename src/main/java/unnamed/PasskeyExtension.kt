/*
 * Bridges web-style passkey calls to Android credential requests and answers each one with a JSON
 * object carrying WebAuthn error names. The later method dispatches by method name. For create and
 * get, it checks eligibility and then calls startRequest, which records a CancellationSignal in
 * pendingCalls and enqueues the call on context.credentials. Every abort or finish removes that
 * entry, so each call completes once. The signal methods validate their JSON and go through
 * signalCredentialState, which needs API 35 and a provider. On API 35 and above, the registered
 * webauthn fields receive the pending request's raw data, and capability answers are refreshed
 * whenever the fields or the foreground change.
 */
package unnamed

import android.app.Activity
import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import android.util.Log
import android.widget.EditText
import androidx.credentials.CredentialManager
import androidx.credentials.SignalAllAcceptedCredentialIdsRequest
import androidx.credentials.SignalCredentialStateRequest
import androidx.credentials.SignalCurrentUserDetailsRequest
import androidx.credentials.SignalUnknownCredentialRequest
import androidx.credentials.pendingGetCredentialRequest
import dev.exact.canvas.Cause
import dev.exact.canvas.ExactExtension
import dev.exact.canvas.ExtensionContext
import org.json.JSONObject

class PasskeyExtension(context: ExtensionContext) : ExactExtension(context) {
    /**
     * The requester is created lazily, on the first signalCredentialState call that passes the API
     * 35 check.
     */
    @JvmField
    val credentialManagerLazy = lazy {
        CredentialManager.create(context.application)
    }
    /**
     * abortRequest compares its signal to this request's signal, and webauthnField copies its raw
     * data onto newly enabled fields.
     */
    @JvmField
    var pendingRequest: RequestInfo? = null
    @JvmField
    val webauthnFields = LinkedHashSet<EditText>()
    /**
     * buildError sets this to false when called with isEligible true. getClientCapabilities
     * reports it under android.providerConfigured.
     */
    var providerConfigured = true
    val rpIds = HashMap<String, String>()
    /**
     * Each signal maps to the request id of its cause and a lambda that aborts it. An entry exists
     * only while the call is open, and insertion order is kept.
     */
    val pendingCalls = LinkedHashMap<CancellationSignal, Pair<Int?, () -> Unit>>()

    /**
     * Besides dropping the request, this clears pendingCredential on every registered field on API
     * 35 and above, so no field keeps offering it.
     */
    fun clearPendingRequest() {
        pendingRequest = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            for (field in webauthnFields) {
                field.pendingGetCredentialRequest = null
            }
        }
    }

    /**
     * The error name is built from detail: take the text after the last "TYPE_", split it on
     * underscores, and title-case and join the words. For example, "x.TYPE_USER_CANCELED" becomes
     * "UserCanceled", and "no_match" (with no TYPE_) becomes "NoMatch". Without detail, the result
     * is NotSupportedError when there is no signal and isEligible is true, and NotAllowedError
     * otherwise.
     */
    fun buildError(
        e: Exception,
        type: String,
        message: CharSequence?,
        detail: String?,
        hasSignal: Boolean,
        isEligible: Boolean
    ): JSONObject {
        if (isEligible) providerConfigured = false
        val error = if (detail != null) {
            val index = detail.lastIndexOf("TYPE_", detail.length - 1)
            (if (index == -1) detail else detail.substring(index + 5, detail.length))
                .split('_')
                .joinToString("") { word -> word.lowercase().replaceFirstChar { it.titlecase() } }
        } else if (!hasSignal && isEligible) {
            "NotSupportedError"
        } else {
            "NotAllowedError"
        }
        // android.type becomes "type/detail" when detail exists. The message is the given text, or
        // the exception's simple name, followed by the simple name in parentheses.
        val android = JSONObject()
            .put("type", if (detail != null) "$type/$detail" else type)
        return JSONObject()
            .put("error", error)
            .put("message", "${message ?: e.javaClass.simpleName} (${e.javaClass.simpleName})")
            .put("android", android)
    }

    /**
     * The finally block sends the AbortError result even if cancel throws. The pending request is
     * cleared only when it belongs to this signal.
     */
    fun abortRequest(signal: CancellationSignal, activity: Activity, callback: ResultCallback<Any?, Any?>) {
        try {
            if (pendingRequest?.signal == signal) clearPendingRequest()
            signal.cancel()
        } finally {
            val aborted = JSONObject()
                .put("error", "AbortError")
                .put("message", "the call was let go")
            finishRequest(callback, activity, signal, aborted)
        }
    }

    fun finishRequest(
        callback: ResultCallback<Any?, Any?>,
        activity: Activity,
        signal: CancellationSignal,
        data: JSONObject
    ) {
        // A signal that was already removed returns here, so a repeated abort or a late finish for
        // the same call does nothing.
        if (pendingCalls.remove(signal) == null) return
        context.credentials.finish(signal, ResultHandler(this, activity, callback, data))
    }

    fun startRequest(
        cause: Cause,
        isConditional: Boolean,
        callback: ResultCallback<Any?, Any?>,
        action: ErrorCallback<Any?, Any?, Any?>,
    ) {
        // The only shown callers first pass isEligible, which returns false only when an activity
        // exists.
        val activity = context.activity!!
        val signal = CancellationSignal()
        // The request id of the cause is stored so that cancel(request) can find this call later.
        pendingCalls[signal] = cause.request to {
            abortRequest(signal, activity, callback)
        }
        context.credentials.enqueue(
            signal,
            activity,
            isConditional,
            { abortRequest(signal, activity, callback) },
            ErrorHandler(this, activity, action, signal, callback, 3),
        )
    }

    override fun cancel(request: Int) {
        val credentials = context.credentials
        // The abort lambdas are collected into a list first. The aborts remove entries through
        // finishRequest, so they do not alter the map while it is being iterated. A null request
        // id never matches.
        val matching = pendingCalls.values.filter { it.first == request }
        credentials.cancelAll(matching.map { it.second })
    }

    override fun destroy(done: Callback<Any?>) {
        context.credentials.endSession()
        done()
    }

    /**
     * Only ids with a recorded rpId are handled, and removing the entry means each id is signalled
     * at most once.
     */
    override fun dispose(list: List<String>) {
        for (credentialId in list) {
            val rpId = rpIds.remove(credentialId) ?: continue
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                context.log("dispose passkeys $credentialId: an orphaned passkey for $rpId; this Android has no signal for it")
                continue
            }
            // The rpId and credentialId pair is sent as an unknown-credential signal with empty
            // data, so the lock check in signalCredentialState passes.
            signalCredentialState(
                SignalUnknownCredentialRequest(JSONObject()
                    .put("rpId", rpId)
                    .put("credentialId", credentialId)
                    .toString()
                ),
                JSONObject(),
                DisposeAction(this, credentialId, 0)
            )
        }
    }

    fun signalCredentialState(
        request: SignalCredentialStateRequest,
        data: JSONObject,
        callback: ResultCallback<Any?, Any?>,
    ) {
        // A userId with the lock prefix is refused before the API level is even checked. A missing
        // userId reads as an empty string and is not refused.
        if (hasLockPrefix(data.optString("userId"))) {
            callback(JSONObject().put("error", "NotAllowedError"))
            return
        }

        // Below API 35, the call is answered with an empty object, that is, as a success with no
        // content.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            callback(JSONObject())
            return
        }

        val value = credentialManagerLazy.value
        val mainExecutor = context.application.mainExecutor
        val adapter = CallbackAdapter(callback, 12)
        // Credential Manager picks the provider, or reports through the adapter that none is
        // configured; the provider reports back through the adapter on the application's main
        // executor.
        value.signalCredentialStateAsync(request, mainExecutor, adapter)
    }

    override fun later(
        method: String,
        payload: JSONObject,
        token: Any?,
        cause: Cause,
        callback: ResultCallback<Any?, Any?>,
    ) {
        // Each handled branch returns. Unknown method names fall through to NotSupportedError at
        // the end.
        when (method) {
            "signalUnknownCredential" -> {
                signalCredentialState(SignalUnknownCredentialRequest(payload.toString()), payload, callback)
                return
            }
            "create" -> {
                // A true result means isEligible has already answered the callback.
                if (isEligible(cause, callback)) return
                val publicKey = payload.optJSONObject("publicKey")
                if (publicKey == null) {
                    callback(JSONObject().put("error", "TypeError"))
                    return
                }

                // A user.id that decodes to the lock prefix cannot be registered.
                if (hasLockPrefix(publicKey.optJSONObject("user")?.optString("id"))) {
                    callback(JSONObject().put("error", "NotAllowedError")
                        .put("message", "a lock's user handle is the lock's alone")
                    )
                    return
                }

                if (payload.optString("mediation") == "conditional") {
                    callback(JSONObject().put("error", "NotSupportedError")
                        .put("message", "conditional create is not built on Android")
                    )
                    return
                }
                startRequest(cause, false, callback, DispatchingLambda(publicKey, this, 16))
                return
            }
            "signalAllAcceptedCredentials" -> {
                val rawData = payload.toString()
                // The request JSON also sits under the request-json key of this bundle, which the
                // real request builds for itself.
                val requestData = Bundle()
                requestData.putString("androidx.credentials.signal_request_json_key", rawData)
                // The real request checks the JSON itself and throws IllegalArgumentException when
                // it is invalid, which Extensions.call answers as a refusal.
                val request = SignalAllAcceptedCredentialIdsRequest(rawData)
                // The payload is valid only if it has every required key, a userId that decodes as
                // unpadded base64url, and accepted ids that are all strings and decode the same
                // way. Any parse exception counts as invalid.
                val valid = run check@{
                    try {
                        val data = JSONObject(rawData)
                        for (key in listOf("rpId", "userId", "allAcceptedCredentialIds")) {
                            if (!data.has(key)) {
                                Log.e(
                                    "SignalAcceptedIdsReq",
                                    "Request json is missing required key $key",
                                )
                                return@check false
                            }
                        }
                        val userId = data.getString("userId")
                        try {
                            Base64.decode(userId, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                        } catch (e: IllegalArgumentException) {
                            return@check false
                        }
                        val ids = data.getJSONArray("allAcceptedCredentialIds")
                        for (i in 0 until ids.length()) {
                            val id = ids.get(i)
                            if (id !is String) return@check false
                            try {
                                Base64.decode(id, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                            } catch (e: IllegalArgumentException) {
                                return@check false
                            }
                        }
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
                if (valid) {
                    signalCredentialState(request, payload, callback)
                    return
                }
                invalidRequestJson(rawData)
                return
            }
            "getClientCapabilities" -> {
                // conditionalGet needs API 35 and at least one webauthn field.
                // userVerifyingPlatformAuthenticator needs a keyguard that reports a secure
                // device.
                val atLeastApi35 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                val keyguard = context.application.getSystemService(KeyguardManager::class.java)
                callback(JSONObject()
                    .put("available", true)
                    .put("conditionalCreate", false)
                    .put("conditionalGet", atLeastApi35 && webauthnFields.isNotEmpty())
                    .put("hybridTransport", true)
                    .put("passkeyPlatformAuthenticator", true)
                    .put("userVerifyingPlatformAuthenticator", keyguard != null && keyguard.isDeviceSecure)
                    .put("relatedOrigins", false)
                    .put("signalAllAcceptedCredentials", atLeastApi35)
                    .put("signalCurrentUserDetails", atLeastApi35)
                    .put("signalUnknownCredential", atLeastApi35)
                    .put("preferImmediatelyAvailableCredentials", true)
                    .put("extensions", JSONObject()
                        .put("prf", JSONObject.NULL)
                        .put("largeBlob", JSONObject.NULL)
                        .put("credProps", JSONObject.NULL)
                    )
                    .put("android", JSONObject()
                        .put("providerConfigured", providerConfigured)
                    )
                )
                return
            }
            "get" -> {
                if (isEligible(cause, callback)) return
                val publicKey = payload.optJSONObject("publicKey")
                if (publicKey == null) {
                    callback(JSONObject().put("error", "TypeError"))
                    return
                }

                // For get, the raw data is the publicKey JSON alone, not the whole payload.
                val rawData = publicKey.toString()
                val isConditional = payload.optString("mediation") == "conditional"
                // Conditional get is refused below API 35, or when no field has registered,
                // matching the conditionalGet capability.
                if (isConditional && (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || webauthnFields.isEmpty())) {
                    callback(JSONObject()
                        .put("error", "NotSupportedError")
                        .put("message", "conditional get needs Android 15 and a field whose autocomplete ends in webauthn")
                    )
                    return
                }
                startRequest(cause, isConditional, callback,
                    CredentialRequestHandler(publicKey, rawData, payload, isConditional, this)
                )
                return
            }
            "signalCurrentUserDetails" -> {
                val rawData = payload.toString()
                val requestData = Bundle()
                requestData.putString("androidx.credentials.signal_request_json_key", rawData)
                val request = SignalCurrentUserDetailsRequest(rawData)
                // This checks the same way as the accepted-credentials branch but has no id list
                // to check.
                val valid = run check@{
                    try {
                        val data = JSONObject(rawData)
                        for (key in listOf("rpId", "userId", "name", "displayName")) {
                            if (!data.has(key)) {
                                return@check false
                            }
                        }
                        val userId = data.getString("userId")
                        try {
                            Base64.decode(userId, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                            true
                        } catch (e: IllegalArgumentException) {
                            false
                        }
                    } catch (e: Exception) {
                        false
                    }
                }
                if (valid) {
                    signalCredentialState(request, payload, callback)
                    return
                }
                invalidRequestJson(rawData)
                return
            }
        }
        callback(JSONObject().put("error", "NotSupportedError"))
    }

    override fun resumed() {
        // getClientCapabilities is marked changed on every resume, because its answer depends on
        // keyguard security and on the registered fields.
        context.changed("passkeys.getClientCapabilities")
    }

    override fun webauthnField(text: EditText, enabled: Boolean) {
        // Adding a field that is already in the set, or removing one that is absent, has no
        // effect.
        if (enabled) webauthnFields.add(text) else webauthnFields.remove(text)

        val data = pendingRequest?.raw
        // A newly enabled field picks up the pending request, and a disabled field has its
        // pendingCredential cleared. The capability is marked changed because conditionalGet
        // depends on this set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && data != null) text.pendingGetCredentialRequest = if (enabled) data else null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            context.changed("passkeys.getClientCapabilities")
        }
    }

    /**
     * This overload forwards with a null token and Cause.none.
     */
    override fun later(
        method: String,
        payload: JSONObject,
        callback: ResultCallback<Any?, Any?>,
    ) = later(method, payload, null, Cause.none, callback)

    /**
     * A true return means the callback has already received an error and the caller must stop. The
     * cause must come from the app, and there must be a visible activity.
     */
    fun isEligible(cause: Cause, callback: ResultCallback<Any?, Any?>): Boolean {
        if (!cause.app) {
            callback(JSONObject()
                .put("error", "NotAllowedError")
                .put("message", "person-required")
            )
            return true
        }

        if (context.activity != null && context.visible) {
            return false
        }
        callback(JSONObject()
            .put("error", "NotAllowedError")
            .put("message", "the app is not in front")
        )
        return true
    }

    /** Refuses a signal whose request JSON is invalid: the throw reaches Extensions.call, which answers it. */
    private fun invalidRequestJson(rawData: String): Nothing =
        throw IllegalArgumentException("the signal's request JSON is invalid (${rawData.length} chars)")

    companion object {
        /**
         * The prefix is the string's default-charset bytes, compared byte by byte against the
         * decoded value.
         */
        val lockPrefix = "exact-lock:".toByteArray()

        // True when the unpadded base64url value decodes to bytes starting with the lock prefix.
        fun hasLockPrefix(s: String?): Boolean {
            // Null, empty, undecodable or too-short input returns false. A value whose decoded
            // bytes start with the prefix followed by anything returns true.
            if (s != null && s.isNotEmpty()) {
                val decoded = try {
                    Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                } catch (e: IllegalArgumentException) {
                    return false
                }
                if (decoded.size >= lockPrefix.size) {
                    for (i in lockPrefix.indices) {
                        if (decoded[i] != lockPrefix[i]) return false
                    }
                    return true
                }
            }
            return false
        }
    }
}
