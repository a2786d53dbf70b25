/*
 * Pairs a MediaAllocation, whose id it exposes, with an audioEpoch value and a Resume snapshot
 * settable only within the module.
 */
package dev.exact.canvas

import android.os.Handler
import android.os.Looper

// The main-thread handler that media sinks post their reports to.
@JvmField internal val mediaMain = Handler(Looper.getMainLooper())

internal class MediaRecord(internal val allocation: MediaAllocation) {
    val id: Int get() = allocation.id
    internal var audioEpoch = 0
    var resume: Resume? = null
        internal set
    data class Resume(
        val src: String, val positionMs: Long, val paused: Boolean, val ended: Boolean,
        val resumes: Boolean, val speed: Float, val choices: Any?, val applied: String
    )
}
