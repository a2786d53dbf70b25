/*
 * Models input events as sealed pointer and key variants, each reporting whether it was already
 * handled.
 */
package dev.exact.canvas

sealed class ExactInput {
    abstract val handled: Boolean

    class Pointer(
        val phase: String,
        val x: Float,
        val y: Float,
        val localX: Float,
        val localY: Float,
        override val handled: Boolean,
    ) : ExactInput()

    class Key(
        val key: String,
        val code: String,
        val down: Boolean,
        val repeat: Boolean,
        override val handled: Boolean,
    ) : ExactInput()
}
