/*
 * Lets a Back hand out its target as a function that yields the back callback.
 */
package dev.exact.canvas

import android.window.OnBackInvokedCallback

/** Bound reference to [ExactActivity.Back.target]. */
internal class BackTargetCallback(private val receiver: ExactActivity.Back) : () -> OnBackInvokedCallback {
	override fun invoke(): OnBackInvokedCallback {
		return receiver.target();
	}
}
