/*
 * Stand-in for the merged frame callbacks handed to a frame clock. Kind 22 is the
 * empty callback `{ }` that a loop passes to wait for the next frame: it takes the frame time and
 * does nothing with it.
 */
package unnamed

class FrameCallbackLambda(private val kind: Byte) : (Long) -> Any? {
    override fun invoke(frameTimeNanos: Long): Any? =
        when (kind.toInt()) {
            22 -> Unit
            else -> throw IllegalStateException("no frame callback of kind $kind")
        }
}
