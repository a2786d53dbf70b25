/*
 * Keeps the audio of media elements whose page is gone. Each detached element holds its record
 * and the AudioLoan that forwards its player's reports. Reconciling reads each element's props
 * from the engine (MediaAllocation.readProps) and, on the main thread, lays them into the record's
 * resume snapshot; an element whose props are gone is closed and forgotten. The owner's schedule
 * reconciles through its own main-thread post. With no owner the main thread reconciles directly,
 * and while detached elements remain and no activity reads the page, a main-thread wake keeps
 * doing so. An element whose playback has ended is dropped after its loan's next report.
 */
package dev.exact.canvas

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

object BackgroundAudio {
    class Detached internal constructor(internal val record: MediaRecord, val loan: AudioLoan)

    private const val WAKE_MS = 1000L

    private val main = Handler(Looper.getMainLooper())

    // Changed on the main thread; the owner thread reads a copy.
    private val detached = ArrayList<Detached>()

    private var waking = false

    private val wake = object : Runnable {
        override fun run() {
            waking = false
            reconcileOnMain()
            updateMainThreadWakes()
        }
    }

    /** From the owner thread: reads each element's props there and reconciles it through [post]. */
    fun reconcile(post: (() -> Unit) -> Unit) {
        val each = synchronized(detached) { detached.toList() }
        for (element in each) {
            val props = element.record.allocation.readProps() ?: ""
            post { reconcileDetached(element, props) }
        }
    }

    /** After a direct native call on the main thread; with an owner its schedule does this. */
    fun reconcileOnMain() {
        if (Exact.owner != null) return
        val each = synchronized(detached) { detached.toList() }
        for (element in each) {
            reconcileDetached(element, element.record.allocation.readProps() ?: "")
        }
    }

    /** Wakes the main thread while detached elements play and no activity reads the page. */
    fun updateMainThreadWakes() {
        val wanted = Exact.reader?.get() == null && synchronized(detached) { detached.isNotEmpty() }
        if (wanted && !waking) {
            waking = true
            main.postDelayed(wake, WAKE_MS)
        } else if (!wanted && waking) {
            waking = false
            main.removeCallbacks(wake)
        }
    }

    /** Told after each report of [loan]: an element whose playback has ended is dropped. */
    fun ended(loan: AudioLoan) {
        val element = synchronized(detached) { detached.firstOrNull { it.loan === loan } } ?: return
        if (element.record.resume?.ended == true) drop(element)
    }

    /** On the main thread: lays [props] into the element's record, or drops an element whose props are gone. */
    @JvmStatic
    fun reconcileDetached(element: Detached, props: String): Any {
        if (synchronized(detached) { element !in detached }) return Unit
        if (props.isBlank()) {
            drop(element)
            return Unit
        }
        try {
            val json = JSONObject(props)
            element.record.resume = MediaRecord.Resume(
                src = json.optString("src"),
                positionMs = json.optLong("positionMs"),
                paused = json.optBoolean("paused"),
                ended = json.optBoolean("ended"),
                resumes = json.optBoolean("resumes"),
                speed = json.optDouble("speed", 1.0).toFloat(),
                choices = json.opt("choices"),
                applied = props,
            )
        } catch (error: Exception) {
            Log.w("exact", "background audio props: $error")
        }
        return Unit
    }

    private fun drop(element: Detached) {
        synchronized(detached) { detached.remove(element) }
        element.loan.close()
        MediaRecords.INSTANCE.forget(element.record)
        updateMainThreadWakes()
    }
}
