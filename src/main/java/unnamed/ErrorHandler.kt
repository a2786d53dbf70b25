/*
 * Launches a passkey call when its sheet's turn comes: the call's action (create or get) runs with
 * the call's signal and a reply callback that finishes the call through the extension.
 */
package unnamed

import android.app.Activity
import android.os.CancellationSignal
import org.json.JSONObject

class ErrorHandler(
    private val extension: PasskeyExtension,
    private val activity: Activity,
    private val action: ErrorCallback<Any?, Any?, Any?>,
    private val signal: CancellationSignal,
    private val callback: ResultCallback<Any?, Any?>,
    private val kind: Int,
) : (Boolean) -> Unit {
    override fun invoke(first: Boolean) {
        action(signal, ResultCallback<Any?, Any?> { reply ->
            extension.finishRequest(callback, activity, signal, reply as JSONObject)
        })
    }
}
