/*
 * Captures everything a script send needs so that, once the world is ready,
 * FrameAutomation.scriptSend runs with those values and the ready world as its last argument.
 */
package dev.exact.canvas

/** Sends the script once [FrameAutomation.World] is ready. */
internal class WaitForReadyCallback(
    private val automation: FrameAutomation,
    private val number: Int,
    private val call: FrameAutomation.Pending,
    private val sandbox: String,
    private val target: String,
    private val op: String,
    private val body: String,
    private val ran: String,
) : (FrameAutomation.World) -> Unit {
    override fun invoke(world: FrameAutomation.World) {
        FrameAutomation.scriptSend(automation, number, call, sandbox, target, op, body, ran, world)
    }
}
