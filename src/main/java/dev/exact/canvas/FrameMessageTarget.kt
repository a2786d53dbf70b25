/*
 * Immutable value holding a target's ids and source, plus the callback used to send.
 */
package dev.exact.canvas

data class FrameMessageTarget(
    val id: Int,
    val slot: Int,
    val generation: Int,
    val session: Long,
    val binding: Int,
    val src: String,
    val partitioned: Boolean,
    val revoked: Boolean,
    val send: (String) -> Unit,
)
