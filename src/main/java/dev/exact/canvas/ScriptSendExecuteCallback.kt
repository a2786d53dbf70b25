/*
 * Routes a script execution's outcome back to FrameAutomation: results go to receive while the
 * call is pending, and errors become failure reports passed to scriptAnswer.
 */
package dev.exact.canvas

import unnamed.be2
import unnamed.xp0

internal class ScriptSendExecuteCallback(
    private val automation: FrameAutomation,
    private val number: Int,
    private val receive: (String?) -> Unit,
    private val call: FrameAutomation.Pending,
) : be2<String?, xp0> {
    /** Answers the call with a failure; an error with `d == 1` means the document went away. */
    override fun onError(cause: xp0) {
        // With d equal to 1, a call marked checking is answered with missingRealm instead of an
        // AbortError.
        val report = if (cause.d == 1) {
            if (call.checking) FrameAutomation.missingRealm()
            else FrameAutomation.failure("AbortError", "the document navigated away")
        } else {
            // Other errors carry their message, or a fixed text when the message is null.
            FrameAutomation.failure("Error", cause.message ?: "the script did not run")
        }
        FrameAutomation.scriptAnswer(automation, number, report)
    }

    override fun onResult(result: String?) {
        // Only a call that is still pending takes the result.
        if (number !in automation.pending) return
        receive(result)
    }
}
