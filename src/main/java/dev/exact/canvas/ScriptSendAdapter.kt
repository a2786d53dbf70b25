/*
 * Binds world, op, automation, number and the pending call so that a caller with only a name and a
 * resume function reaches FrameAutomation.scriptSendExecute.
 */
package dev.exact.canvas

/** Executes a script in [world] for the call [number]. */
internal class ScriptSendAdapter(
    private val world: FrameAutomation.World,
    private val op: String,
    private val automation: FrameAutomation,
    private val number: Int,
    private val call: FrameAutomation.Pending,
) : (String, (String?) -> Unit) -> Unit {
    override fun invoke(name: String, resume: (String?) -> Unit) {
        FrameAutomation.scriptSendExecute(world, op, automation, number, call, name, resume)
    }
}
