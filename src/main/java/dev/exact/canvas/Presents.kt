/*
 * Ties tokens handed in through ingested to the frames that draw them, and reports each token with
 * an estimated presentation time. A pre-draw listener claims a frame, moves the pending token into
 * it and registers a commit callback. drew lets a frame still waiting for its commit pick up a
 * newer token, or asks for a redraw. On commit the token is reported once, later if the starting
 * window is showing. attach and detach bracket the listener, and detach drops any pending token.
 */
package dev.exact.canvas

import android.view.View
import android.view.ViewTreeObserver

// Reports, for each ingested token, when the frame that first drew it should reach the display.
class Presents(
    private val view: View,
    private val mayIngest: () -> Boolean,
    private val report: (Long, Long) -> Unit,
) {
    // Holds the token a drawn frame carries until that frame is committed.
    class Frame(var token: Long = 0)
    /**
     * Zero means no pending token; a zero token passed to ingested is ignored.
     */
    private var latest = 0L
    private var current: Frame? = null

    // Each pre-draw that may carry a token claims a frame and reports it once the frame commits.
    private val preDraw = ViewTreeObserver.OnPreDrawListener {
        // With no token pending, a frame is claimed only when mayIngest allows it.
        if (latest == 0L && !mayIngest()) return@OnPreDrawListener true
        val frame = Frame()
        take(frame)
        current = frame
        view.viewTreeObserver.registerFrameCommitCallback { committed(frame) }
        true
    }

    fun attach() = view.viewTreeObserver.addOnPreDrawListener(preDraw)
    fun detach() {
        view.viewTreeObserver.removeOnPreDrawListener(preDraw)
        latest = 0
        current = null
    }

    fun ingested(token: Long) {
        if (token != 0L) latest = token
    }

    // A frame still waiting for its commit takes the latest token; otherwise a pending token asks for a new frame.
    fun drew() {
        val current = current
        if (current != null) {
            take(current)
            return
        }
        if (latest != 0L) view.invalidate()
    }

    private fun take(frame: Frame) {
        // Moving the token clears latest, so each token lands in one frame only.
        if (latest != 0L) {
            frame.token = latest
            latest = 0
        }
    }

    // While the starting window is showing, the report waits for it.
    private fun committed(frame: Frame) {
        if (current === frame) current = null
        val token = frame.token
        if (token == 0L) return
        if (StartingWindow.INSTANCE.showing) {
            StartingWindow.INSTANCE.after { report(token, onGrid(System.nanoTime())) }
            return
        }
        report(token, onGrid(System.nanoTime()))
    }

    // Places the time on the display's refresh grid, counted from the frame's drawing time.
    private fun onGrid(now: Long): Long {
        // drawingTime is in milliseconds; multiplying by a million gives nanoseconds, to match
        // System.nanoTime.
        val drew = view.drawingTime * 1_000_000L
        val refreshRate = view.display?.refreshRate ?: 60f
        val period =
            (1_000_000_000.0 / (if (refreshRate > 0f) refreshRate else 60f)).toLong()
        return drew + PresentsKt.presentsAt(now - drew, period)
    }

}
