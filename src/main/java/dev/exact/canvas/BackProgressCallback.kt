/*
 * Forwards all five arguments, unchanged and in order, to backProgress on the held activity.
 */
package dev.exact.canvas

/** Bound reference to [ExactActivity.backProgress]. */
internal class BackProgressCallback(private val receiver: ExactActivity) : (Int, Int, Int, Float, Int) -> Unit {
	override fun invoke(p1: Int, p2: Int, p3: Int, p4: Float, p5: Int) {
		receiver.backProgress(p1, p2, p3, p4, p5)
	}
}
