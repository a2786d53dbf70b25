/*
 * Binds view, op, automation and number so that a caller holding only a name and a resume function
 * can reach FrameAutomation.scriptEvaluate.
 */
package dev.exact.canvas

import android.webkit.WebView

/** Evaluates a script in [view] for the call [number]. */
internal class ScriptExecuteAdapter(
    private val view: WebView,
    private val op: String,
    private val automation: FrameAutomation,
    private val number: Int,
) : (String, (String?) -> Unit) -> Unit {
    override fun invoke(name: String, resume: (String?) -> Unit) {
        FrameAutomation.scriptEvaluate(view, op, automation, number, name, resume)
    }
}
