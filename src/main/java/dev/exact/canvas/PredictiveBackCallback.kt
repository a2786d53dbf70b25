/*
 * Routes predictive-back events either to the target's animation handler or to the activity, gated
 * by current. started and handler hold one gesture's state. Both are set in onBackStarted and
 * cleared by cancel or invoke, and later events are ignored unless started is true.
 */
package dev.exact.canvas

import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback

/**
 * Predictive back: while a gesture runs, the target's animation callback gets its events when the
 * target has one; otherwise the activity gets the gesture's progress.
 */
class PredictiveBackCallback(private val target: () -> OnBackInvokedCallback?, private val current: () -> Boolean,
									 private val activity: ExactActivity) : OnBackAnimationCallback {
	private var started = false
	private var handler: OnBackAnimationCallback? = null
	override fun onBackStarted(event: BackEvent) {
		// The handler is captured once per gesture, so a target change mid-gesture does not
		// redirect progress events.
		handler = (target() as? OnBackAnimationCallback)
		started = current()
		if (!started) {
			handler = null
			return
		}
		handler?.onBackStarted(event) ?: activity.backProgress(0, 0, 0, event.progress, event.swipeEdge)
	}

	override fun onBackProgressed(event: BackEvent) {
		if (!started)
			return
		// If current turns false mid-gesture, the gesture is cancelled; later progress is then
		// dropped because started is false.
		if (!current()) {
			onBackCancelled()
			return
		}
		handler?.onBackProgressed(event) ?: activity.backProgress(0, 0, 1, event.progress, event.swipeEdge)
	}
	override fun onBackCancelled() {
		if (!started)
			return
		handler?.onBackCancelled() ?: activity.backProgress(0, 0, 2, 0f, 0)
		started = false
		handler = null
	}

	override fun onBackInvoked() {
		// Once a gesture started, the handler taken then answers; otherwise the current target
		// does, and without one the activity goes back.
		val driven: OnBackInvokedCallback? = if (started) handler else target()
		// If current is false at commit, the gesture is cancelled instead; when nothing had
		// started, that cancel does nothing.
		if (!current()) {
			onBackCancelled()
			return
		}
		started = false
		handler = null
		driven?.onBackInvoked() ?: activity.back()
	}
}
