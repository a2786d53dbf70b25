/*
 * Answers a passkey signal call from the provider's outcome: an empty object when the signal was
 * taken, otherwise the DOM error name for the failure (NotSupportedError when no provider is
 * configured, SecurityError, NotAllowedError when rate limited, UnknownError otherwise) with the
 * Android type under "android".
 */
package unnamed

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.SignalCredentialStateResponse
import androidx.credentials.exceptions.publickeycredential.SignalCredentialRateLimitExceededException
import androidx.credentials.exceptions.publickeycredential.SignalCredentialSecurityException
import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateException
import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateProviderConfigurationException
import org.json.JSONObject

class CallbackAdapter(
    private val callback: ResultCallback<Any?, Any?>,
    private val kind: Int,
) : CredentialManagerCallback<SignalCredentialStateResponse, SignalCredentialStateException> {
    override fun onResult(result: SignalCredentialStateResponse) {
        callback(JSONObject())
    }

    override fun onError(e: SignalCredentialStateException) {
        val name = when (e) {
            is SignalCredentialStateProviderConfigurationException -> "NotSupportedError"
            is SignalCredentialSecurityException -> "SecurityError"
            is SignalCredentialRateLimitExceededException -> "NotAllowedError"
            else -> "UnknownError"
        }
        callback(JSONObject()
            .put("error", name)
            .put("message", e.message ?: e.javaClass.simpleName)
            .put("android", JSONObject().put("type", e.type))
        )
    }
}
