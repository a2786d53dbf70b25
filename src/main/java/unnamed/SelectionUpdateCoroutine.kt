/*
 * Takes the pending uh1 from the state holder, wraps it as vh1 or th1 depending on alternate,
 * passes it to the optional callback and then clears the holder.
 */
package unnamed

/** Emits a release or cancel for the pending press held in [sourceState] and clears it. */
class SelectionUpdateCoroutine(
    private val sourceState: e51,
    private val alternate: Boolean,
    private val callback: h41?,
) : suspend (qt) -> Unit {
    override suspend fun invoke(scope: qt) {
        val holder = sourceState
        // An empty holder makes this a no-op.
        val layout = holder.value as uh1? ?: return
        val selection: so0 = if (alternate) vh1(layout) else th1(layout)
        callback?.a(selection)
        holder.value = null
    }
}
