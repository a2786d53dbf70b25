/*
 * Runs when a passkey call's sheet finishes: a conditional request whose call was cancelled is
 * dropped from the fields, then the reply goes to the call's callback.
 */
package unnamed

import android.app.Activity
import org.json.JSONObject

class ResultHandler(
    private val extension: PasskeyExtension,
    private val activity: Activity,
    private val callback: ResultCallback<Any?, Any?>,
    private val data: JSONObject,
) : () -> Unit {
    override fun invoke() {
        if (extension.pendingRequest?.signal?.isCanceled == true) extension.clearPendingRequest()
        callback(data)
    }
}
