/*
 * Runs one of two suspend bodies, chosen by kind, each wrapped in try/finally so teardown runs
 * however the awaited work ends. Kind 0 builds a ToolbarActionModeCallback and starts it as a
 * floating action mode on the view's looper thread. It then suspends on await(), and afterwards
 * finishes the mode and clears the stored handle. Kind 1 installs the block in a holder, suspends
 * on it, and always resets the holder to null.
 */
package unnamed

import android.os.Looper
import android.view.ActionMode

class ActionModeCoroutine(
    private val owner: ToolbarSessionOwner,
    private val payload: Any,
    private val kind: Byte,
) : suspend () -> Unit {
    override suspend fun invoke() {
        when (kind.toInt()) {
            0 -> {
                // Shows the floating action mode on the view's thread and removes it once the block finishes
                val self = owner as PlatformTextToolbar
                val previousSession = self.previousSession
                val view = self.view
                val block = payload as ToolbarMenuItems
                val completion = ToolbarCompletion()
                var actionMode = ToolbarActionModeCallback(completion, ToolbarAction(self, block, 0.toByte()), ToolbarAction(self, block, 1.toByte()), view)
                val factory = self.callbackFactory
                if (factory != null) {
                    // The factory may substitute its own callback; a null result keeps the default
                    // one.
                    val replaced = factory(actionMode) as ToolbarActionModeCallback?
                    if (replaced != null) actionMode = replaced
                }
                // startActionMode must run on the view's thread. The runnable is stored in startRunnable
                // so teardown can cancel it.
                if (Looper.myLooper() != view.handler?.looper) {
                    val runnable = ActionModeStarter(self, actionMode, completion, 0.toByte()).also { self.startRunnable = it }
                    view.post(runnable)
                } else {
                    // If the platform declines to start a mode, the function returns before
                    // suspending.
                    val nativeActionMode = view.startActionMode(FloatingActionModeCallback(actionMode), ActionMode.TYPE_FLOATING) ?: return
                    self.actionMode = nativeActionMode
                }
                try {
                    completion.awaiter.await()
                } finally {
                    previousSession.end()
                    if (Looper.myLooper() != view.handler?.looper) {
                        val runnable = self.finishRunnable ?: ActionModeFinisher(self, 4.toByte()).also { self.finishRunnable = it }
                        view.post(runnable)
                    } else {
                        self.actionMode?.finish()
                    }
                    // Cancels a start request that is still queued, so no mode appears after
                    // teardown.
                    self.startRunnable?.let(view::removeCallbacks)
                    self.actionMode = null
                }
            }
            else -> {
                // Keeps the block installed in the holder until it completes
                val owner = owner as RunningBlockOwner
                val block = payload as RunningBlock
                val holder = owner.runningBlock
                try {
                    holder.setValue(block)
                    block.awaiter.await()
                } finally {
                    holder.setValue(null)
                }
            }
        }
    }
}
