/*
 * Turns a script's string result into true, false or null for answer, and errors also end in
 * answer.
 */
package dev.exact.canvas

import androidx.webkit.JavaScriptExecutionException
import androidx.webkit.WebViewOutcomeReceiver

/** Reads a script's answer: `"true"` and `"false"` as such, anything else as null. */
internal class CheckActiveCallback(
    private val answer: (Boolean?) -> Unit,
) : WebViewOutcomeReceiver<String?, JavaScriptExecutionException> {
    override fun onError(cause: JavaScriptExecutionException) {
        // Only a destroyed frame counts as false.
        answer(if (cause.errorType == JavaScriptExecutionException.ERROR_FRAME_DESTROYED) false else null)
    }

    override fun onResult(result: String?) {
        answer(when (result) {
            "true" -> true
            "false" -> false
            else -> null
        })
    }
}
