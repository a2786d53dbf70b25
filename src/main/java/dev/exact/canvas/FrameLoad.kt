package dev.exact.canvas

/** A document load in a tracked frame. */
internal class FrameLoad(
    /** The url of this load; updated as it changes. */
    var url: String,
    /** Whether the load is silent. */
    val silent: Boolean,
    /** Whether the load failed. */
    val failed: Boolean = false,
)
