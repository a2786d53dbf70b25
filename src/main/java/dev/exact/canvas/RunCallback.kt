/*
 * Wraps a JSONObject consumer so that a run result reaches FrameAutomation.runFinish with the
 * reserved set, automation and reply it was built with.
 */
package dev.exact.canvas

import org.json.JSONObject

/** Hands a run's result to [FrameAutomation.runFinish]. */
class RunCallback(
    private val reserved: Set<String>,
    private val automation: FrameAutomation,
    private val reply: (JSONObject) -> Unit,
) : (JSONObject) -> Unit {
    override fun invoke(value: JSONObject) {
        FrameAutomation.runFinish(reserved, automation, reply, value)
    }
}
