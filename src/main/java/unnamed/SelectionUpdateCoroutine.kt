/*
 * Takes the pending Press from the state holder, wraps it as PressRelease or PressCancel depending
 * on alternate, passes it to the optional callback and then clears the holder.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

/** Emits a release or cancel for the pending press held in [sourceState] and clears it. */
class SelectionUpdateCoroutine(
    private val sourceState: PendingPressState,
    private val alternate: Boolean,
    private val callback: MutableInteractionSource?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val holder = sourceState
        // An empty holder makes this a no-op.
        val layout = holder.value as Press? ?: return
        val selection: Interaction = if (alternate) PressRelease(layout) else PressCancel(layout)
        callback?.emit(selection)
        holder.value = null
    }
}
