/*
 * Turns a downward drag that reaches the on-screen keyboard into either an interactive hide of the
 * keyboard or an immediate dismissal of the view's fields. `began` records whether moves are
 * followed. `moved` converts each move to window coordinates and hands it to `Control`. `Control`
 * requests control of the IME insets once the finger is over the keyboard, then moves the insets
 * with the finger. `lifted` ends the gesture, and the fields are dismissed only when
 * `Control.lifted` reports that the keyboard hides.
 */
package dev.exact.canvas

import android.os.CancellationSignal
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowInsetsAnimationController
import android.view.animation.LinearInterpolator

/**
 * Dragging the keyboard off the bottom: a drag that reaches the keyboard either
 * takes control of its insets or dismisses the fields.
 */
class Dismissal(private val view: ExactView) {
    /**
     * This is declared nullable so that `moved` and `lifted` can fall back when no control exists.
     */
    private val control: Control? = Control(view)

    /** Whether moves of the current drag are tracked. */
    private var following = false

    /** Reasons passed to [began]. */
    companion object {
        /** Dismiss the fields as soon as the drag begins. */
        const val ON_DRAG = 1

        /** Follow the drag and let the keyboard track the finger. */
        const val INTERACTIVE = 2
    }

    /**
     * Any reason other than INTERACTIVE stops following, so moves from an earlier drag stop being
     * tracked.
     */
    fun began(reason: Int) {
        following = reason == INTERACTIVE
        if (reason == ON_DRAG) view.fields?.dismiss()
    }

    /** The finger is gone; dismiss the fields if the keyboard was pushed away. */
    fun lifted(flingVelocity: Float) {
        if (following) {
            following = false
            // A false result, including the case where control was never granted, leaves the
            // fields in place.
            if (control?.lifted(flingVelocity) == true) view.fields?.dismiss()
        }
    }

    fun moved(y: Float) {
        if (!following) return
        val at = IntArray(2)
        view.getLocationInWindow(at)
        // Drag positions arrive relative to the view. The view's window offset is added so they
        // can be compared with the root view height and the window insets.
        val fingerY = at[1] + y
        // The `run` block executes only when `control` is null, because `Control.moved` returns a
        // non-null Unit.
        control?.moved(fingerY) ?: run {
            // Without control, dismiss once the finger reaches the keyboard.
            val insets = view.rootWindowInsets ?: return
            val imeHeight = insets.getSystemWindowInsetBottom()
            // A bottom inset larger than the stable inset is taken to mean the keyboard is
            // showing.
            if (imeHeight > insets.getStableInsetBottom() &&
                fingerY >= view.rootView.height - imeHeight
            ) {
                // Following is cleared first, so a single drag dismisses the fields at most once.
                following = false
                view.fields?.dismiss()
            }
        }
    }

    /**
     * The dismiss gesture: the keyboard's insets follow the finger down
     * while it drags over the keyboard.
     */
    class Control(private val view: ExactView) {
        /** The pending request for control, cancelled when the finger lifts first. */
        private var asking: CancellationSignal? = null

        /** The controller currently following the finger. */
        private var held: WindowInsetsAnimationController? = null

        /** Where the finger is, in window coordinates. */
        private var finger = 0f

        /**
         * Only one request is outstanding at a time. The signal stored in `asking` identifies it,
         * and `lifted` cancels it.
         */
        private fun ask() {
            val shade = view.windowInsetsController ?: return
            val signal = CancellationSignal()
            asking = signal
            // A duration of -1 marks the animation as having no set length, because the finger
            // drives it.
            shade.controlWindowInsetsAnimation(
                WindowInsets.Type.ime(),
                -1,
                LinearInterpolator(),
                signal,
                object : WindowInsetsAnimationControlListener {
                    override fun onReady(controller: WindowInsetsAnimationController, types: Int) {
                        // The identity check is against this call's own signal, which catches a
                        // request that was cancelled or replaced before it was granted.
                        if (asking === signal) {
                            asking = null
                            held = controller
                            follow(controller)
                        } else {
                            // The request is stale; give the keyboard back shown.
                            controller.finish(true)
                        }
                    }

                    override fun onFinished(controller: WindowInsetsAnimationController) {
                        if (held === controller) held = null
                    }

                    // Each reference is cleared only if it still belongs to this request, so a
                    // newer request is not affected.
                    override fun onCancelled(controller: WindowInsetsAnimationController?) {
                        if (held === controller) held = null
                        if (asking === signal) asking = null
                    }
                },
            )
        }

        /**
         * This runs on grant and on every later move while the controller is held.
         */
        private fun follow(controller: WindowInsetsAnimationController) {
            if (!controller.isReady) return
            val shown = controller.shownStateInsets.bottom
            val hidden = controller.hiddenStateInsets.bottom
            // For example, a root height of 2400 with the finger at 1800 gives a bottom of 600.
            // With a hidden inset of 0 and a shown inset of 900, this stays at 600.
            val bottom = (view.rootView.height - finger).toInt().coerceIn(hidden, shown)
            // Progress from hidden to shown.
            val span = shown - hidden
            // Continuing the example, alpha is 600 / 900 ≈ 0.67. A span of zero avoids dividing by
            // zero and keeps alpha at 1.
            val alpha = if (span == 0) 1f else (bottom - hidden).toFloat() / span
            controller.setInsetsAndAlpha(android.graphics.Insets.of(0, 0, 0, bottom), 1f, alpha)
        }

        /**
         * Ends control: the keyboard hides on a downward fling, or when it is below half
         * its height and not flung up. Returns whether it hides.
         */
        fun lifted(flingVelocity: Float): Boolean {
            // Lifting before control is granted cancels the request, and `onReady` will then hand
            // the keyboard back shown.
            asking?.cancel()
            asking = null
            // If no controller is held, the keyboard was never moved and nothing hides.
            val controller = held ?: return false
            held = null
            val shown = controller.shownStateInsets.bottom
            val fast = flingVelocity >
                ViewConfiguration.get(view.context).scaledMinimumFlingVelocity
            // Suppose the minimum fling velocity is 150. A velocity of 200 hides the keyboard, and
            // -200 keeps it shown. A velocity of 0 with the inset at 300 of 900 hides it, because
            // 300 < 450.
            val countedShown = fast || (flingVelocity > -ViewConfiguration.get(view.context)
                .scaledMinimumFlingVelocity && controller.currentInsets.bottom < shown / 2)
            // `finish(false)` settles the keyboard hidden, and `finish(true)` settles it shown.
            controller.finish(!countedShown)
            return countedShown
        }

        fun moved(y: Float) {
            finger = y
            // Once control is held, moves only reposition the insets and never start a new
            // request.
            held?.let { return follow(it) }
            // Ask for control once the finger reaches the visible keyboard.
            val insets = view.rootWindowInsets ?: return
            val ime = insets.getInsets(WindowInsets.Type.ime()) ?: return
            // The `asking == null` check stops repeated moves from sending duplicate requests
            // while one is pending.
            if (ime.bottom > 0 && asking == null &&
                finger >= view.rootView.height - ime.bottom
            ) ask()
        }
    }
}
