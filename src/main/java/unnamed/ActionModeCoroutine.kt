/*
 * Runs one of two suspend bodies, chosen by kind, each wrapped in try/finally so teardown runs
 * however the awaited work ends. Kind 0 builds a d9 callback and starts it as a floating action
 * mode on the view's looper thread. It then suspends on r(), and afterwards finishes the mode and
 * clears the stored handle. Kind 1 installs the block in a holder, suspends on it, and always
 * resets the holder to null.
 */
package unnamed

import android.os.Looper
import android.view.ActionMode

class ActionModeCoroutine(
    private val owner: f22,
    private val payload: Any,
    private val kind: Byte,
) : suspend () -> Unit {
    override suspend fun invoke() {
        when (kind.toInt()) {
            0 -> {
                // Shows the floating action mode on the view's thread and removes it once the block finishes
                val self = owner as h9
                val previousCoroutine = self.e
                val view = self.a
                val block = payload as x12
                val immediateCoroutine = e9()
                var actionMode = d9(immediateCoroutine, b9(self, block, 0.toByte()), b9(self, block, 1.toByte()), view)
                val factory = self.b
                if (factory != null) {
                    // The factory may substitute its own callback; a null result keeps the default
                    // one.
                    val replaced = factory(actionMode) as d9?
                    if (replaced != null) actionMode = replaced
                }
                // startActionMode must run on the view's thread. The runnable is stored in i so
                // teardown can cancel it.
                if (Looper.myLooper() != view.handler?.looper) {
                    val runnable = f9(self, actionMode, immediateCoroutine, 0.toByte()).also { self.i = it }
                    view.post(runnable)
                } else {
                    // If the platform declines to start a mode, the function returns before
                    // suspending.
                    val nativeActionMode = view.startActionMode(wb0(actionMode), ActionMode.TYPE_FLOATING) ?: return
                    self.h = nativeActionMode
                }
                try {
                    immediateCoroutine.a.r()
                } finally {
                    previousCoroutine.a()
                    if (Looper.myLooper() != view.handler?.looper) {
                        val runnable = self.j ?: r(self, 4.toByte()).also { self.j = it }
                        view.post(runnable)
                    } else {
                        self.h?.finish()
                    }
                    // Cancels a start request that is still queued, so no mode appears after
                    // teardown.
                    self.i?.let(view::removeCallbacks)
                    self.h = null
                }
            }
            else -> {
                // Keeps the block installed in the holder until it completes
                val owner = owner as xf
                val block = payload as wf
                val holder = owner.c
                try {
                    holder.setValue(block)
                    block.b.r()
                } finally {
                    holder.setValue(null)
                }
            }
        }
    }
}
