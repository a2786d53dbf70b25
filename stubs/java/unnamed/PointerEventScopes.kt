/*
 * Stand-in for the UI toolkit's awaitPointerEventScope: runs the block with the
 * pointer-event scope and returns its result.
 */
package unnamed

object PointerEventScopes {
    @JvmStatic
    suspend fun awaitPointerEventScope(scope: PointerEventQueue, block: suspend (PointerEventQueue) -> Any?): Any? = block(scope)
}
