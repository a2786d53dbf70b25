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
        // An empty holder makes this a no-op.
        val press = sourceState.value as Press? ?: return
        val interaction: Interaction = if (alternate) PressRelease(press) else PressCancel(press)
        callback?.emit(interaction)
        sourceState.value = null
    }
}
