/*
 * Passes the Boolean straight to the held activity's takeBack, as a (Boolean) -> Unit value.
 */
package dev.exact.canvas

/** Bound reference to [ExactActivity.takeBack]. */
internal class TakeBackCallback(private val receiver: ExactActivity) : (Boolean) -> Unit {
	override fun invoke(on: Boolean) {
		receiver.takeBack(on)
	}
}
