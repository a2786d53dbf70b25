/*
 * Forwards all five arguments, unchanged and in order, to backProgress on the held activity.
 */
package dev.exact.canvas

/** Bound reference to [ExactActivity.backProgress]. */
internal class BackProgressCallback(private val receiver: ExactActivity) : (Int, Int, Int, Float, Int) -> Unit {
	override fun invoke(kind: Int, id: Int, phase: Int, progress: Float, edge: Int) {
		receiver.backProgress(kind, id, phase, progress, edge)
	}
}
