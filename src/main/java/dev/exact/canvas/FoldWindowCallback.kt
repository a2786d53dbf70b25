/*
 * Lets the activity's foldWindow be handed out as a no-argument function returning FoldWindow.
 */
package dev.exact.canvas

/** Bound reference to [ExactActivity.foldWindow]. */
internal class FoldWindowCallback(private val receiver: ExactActivity) : () -> FoldWindow {
	override fun invoke(): FoldWindow {
		return receiver.foldWindow();
	}
}
