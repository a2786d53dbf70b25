/*
 * Turns the held activity's leave into a no-argument function value.
 */
package dev.exact.canvas

/** Bound reference to [ExactActivity.leave]. */
internal class LeaveCallback(private val receiver: ExactActivity) : () -> Unit {
	override fun invoke() {
		receiver.leave()
	}
}
