/*
 * Immutable value pairing a context and source with grant flags and a count.
 */
package dev.exact.canvas

import android.content.Context

data class FrameMediaGrantTarget(
    val context: Context,
    val src: String,
    val partitioned: Boolean,
    val revoked: Boolean,
    val bootMediaGrants: Int,
)
