/*
 * Stand-in (obfuscated name) for the UI toolkit's awaitPointerEventScope: j runs the block with the
 * pointer-event scope and returns its result.
 */
package unnamed

object qt1 {
    @JvmStatic
    suspend fun j(scope: PointerEventQueue, block: suspend (PointerEventQueue) -> Any?): Any? = block(scope)
}
