/*
 * The conditional get a passkey extension keeps open for its webauthn fields: the request the
 * fields offer and the signal of the call it answers.
 */
package unnamed

import android.os.CancellationSignal
import androidx.credentials.PendingGetCredentialRequest

class RequestInfo(
    @JvmField val raw: PendingGetCredentialRequest,
    @JvmField val signal: CancellationSignal,
)
