/*
 * Routes a script execution's outcome back to FrameAutomation: results go to receive while the
 * call is pending, and errors become failure reports passed to answer.
 */
package dev.exact.canvas

import androidx.webkit.JavaScriptExecutionException
import androidx.webkit.WebViewOutcomeReceiver

internal class ScriptSendExecuteCallback(
    private val automation: FrameAutomation,
    private val number: Int,
    private val receive: (String?) -> Unit,
    private val call: FrameAutomation.Pending,
) : WebViewOutcomeReceiver<String?, JavaScriptExecutionException> {
    /** Answers the call with a failure; an ERROR_FRAME_DESTROYED error means the document went away. */
    override fun onError(cause: JavaScriptExecutionException) {
        // With ERROR_FRAME_DESTROYED, a call marked checking is answered with missingRealm instead of an
        // AbortError.
        val report = if (cause.errorType == JavaScriptExecutionException.ERROR_FRAME_DESTROYED) {
            if (call.checking) FrameAutomation.missingRealm()
            else FrameAutomation.failure("AbortError", "the document navigated away")
        } else {
            // Other errors carry their message, or a fixed text when the message is null.
            FrameAutomation.failure("Error", cause.message ?: "the script did not run")
        }
        automation.answer(number, report)
    }

    override fun onResult(result: String?) {
        // Only a call that is still pending takes the result.
        if (number !in automation.pending) return
        receive(result)
    }
}
