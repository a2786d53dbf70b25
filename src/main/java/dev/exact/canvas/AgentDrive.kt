/*
 * Drives the app with the agent request the launch carried. Once the content is up (and, with
 * seedWait, once the window has also entered) the request goes to Exact.agent on a worker thread,
 * since Exact.agent blocks on work it posts to the main thread. The request runs once; its reply is
 * logged.
 */
package dev.exact.canvas

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class AgentDrive(private val agent: String, private val seedWait: Boolean) : Drive {
    private var ready = false
    private var windowed = false
    private val ran = AtomicBoolean(false)

    override fun contentReady() {
        ready = true
        go()
    }

    override fun windowEntered() {
        windowed = true
        go()
    }

    private fun go() {
        // With seedWait the request also waits for the window to enter.
        if (!ready || (seedWait && !windowed)) return
        if (!ran.compareAndSet(false, true)) return
        Thread({
            val answer = try {
                Exact.agent(agent)
            } catch (e: Exception) {
                AgentDriveKt.problem(e.toString()).toString()
            }
            Log.i("exact", "agent: $answer")
        }, "exact agent").start()
    }
}
