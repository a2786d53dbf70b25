/*
 * Copies per-frame timings from the platform's frame-metrics callback into a fixed ring, so a
 * single reading loop can collect them without locks. record runs on a dedicated handler thread
 * and writes each frame into one slot. It brackets the write with an odd and then an even slot
 * version, and only then advances written. drain reads from its own position up to written and
 * keeps only frames whose version proves they were not overwritten. It adds lapped, torn and
 * platform-dropped frames to a caller's counter. Once half the ring is unread, record calls wake,
 * at most once between drains.
 */
package dev.exact.canvas

import android.os.Handler
import android.os.HandlerThread
import android.view.FrameMetrics
import android.view.Window
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray

/**
 * Frame timings from [Window.OnFrameMetricsAvailableListener], collected into a
 * lock-free ring that a waiting loop drains.
 */
class WindowFrames(
    /**
     * Wakes whichever loop is waiting for frames to pile up. Called from the
     * frame-metrics thread. See [drain].
     */
    private val wake: () -> Unit
) {
    /** [WORDS] words per frame, for [RING] frames. */
    private val ring = AtomicLongArray(RING * WORDS)

    /**
     * One version counter per ring slot: even once the write to that slot has
     * completed, odd while it is in progress. A reader keeps a frame only if the
     * version matches the frame it expected and did not change while it copied.
     */
    private val versions = AtomicLongArray(RING)

    /** Frames completed. Only written by the callback. */
    private val written = AtomicLong(0L)

    /** Frames the platform reported as dropped since the last [drain]. */
    private val dropped = AtomicLong(0L)

    /**
     * Set when [record] has asked for a wake and [drain] hasn't been
     * called since, so one wake is sent rather than one per frame.
     */
    private val waking = AtomicBoolean(false)

    /** How far the loop has read, published for `record` to judge against. */
    private val readSeen = AtomicLong(0L)

    /** The next frame [drain] will read. Only touched there. */
    private var read = 0L
    /**
     * Created and started on the first attach, and reused for every later window.
     */
    private val thread: HandlerThread by lazy {
        val frameThread = HandlerThread("exact frame metrics")
        frameThread.start()
        frameThread
    }
    private var window: Window? = null
    /**
     * The five metrics are stored in this order as words 0 to 4 of each frame.
     */
    private val listener = Window.OnFrameMetricsAvailableListener { _, metrics, dropCount ->
        record(
            metrics.getMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP),
            metrics.getMetric(FrameMetrics.VSYNC_TIMESTAMP),
            metrics.getMetric(FrameMetrics.TOTAL_DURATION),
            metrics.getMetric(FrameMetrics.DEADLINE),
            metrics.getMetric(FrameMetrics.GPU_DURATION),
            dropCount,
        )
    }

    /** Starts measuring on [window]. A second window replaces the first. */
    fun attach(window: Window) {
        // Reattaching the same window does nothing, so the listener is never registered twice.
        if (this.window === window) return
        detach()
        this.window = window
        // Callbacks arrive on the frame thread's looper, so record always runs on that one thread.
        window.addOnFrameMetricsAvailableListener(listener, Handler(thread.looper))
    }

    /**
     * Stops measuring on [window], or on whichever window is attached when it
     * is `null`. Does nothing when no window, or another one, is attached.
     */
    fun detach(window: Window? = null) {
        val active = this.window
        // A stale detach for a window that was already replaced leaves the newer window measured.
        if (active == null || (window != null && window !== active)) return
        this.window = null
        try {
            active.removeOnFrameMetricsAvailableListener(listener)
        } catch (e: IllegalArgumentException) {
            // The listener was no longer registered with the window.
        }
    }

    /**
     * Copies every frame completed since the last call into [words], [WORDS]
     * words per frame in the order written, and returns how many were copied.
     *
     * `stats[0]` is increased by every frame that was lost: lapped by the
     * ring, overwritten while being read, or reported dropped by the platform.
     */
    fun drain(words: LongArray, stats: LongArray): Int {
        // Reset before reading, so a frame recorded during this drain can wake
        // the loop again.
        waking.set(false)
        // Frames completed after this read are left for the next drain.
        val end = written.get()
        val out = read
        val pending = end - out
        val from: Long
        // Example: read is 10 and written is 100, so 90 are pending. 26 count as drops, and
        // reading starts at frame 36, the oldest frame still in the ring.
        if (pending > RING) {
            // The loop fell a full ring behind: skip to the oldest slot
            // still intact. The skipped frames count as drops.
            stats[0] += pending - RING
            from = end - RING
        } else from = out
        var count = 0
        var frame = from
        while (frame < end) {
            val slot = (frame % RING).toInt()
            val tag = versions[slot]
            // Since at most RING frames are copied, words needs room for RING times WORDS values,
            // which is 320.
            for (word in 0 until WORDS) words[count * WORDS + word] = ring[slot * WORDS + word]
            frame++
            // If the slot has since been started again, these words may
            // already belong to a later frame: discard, and count it as a drop.
            if (tag != 2 * frame || versions[slot] != tag) {
                stats[0]++
                continue
            }
            count++
        }
        // Discarded frames are not retried, so each frame is counted once, as copied or as lost.
        read = end
        // Published so record measures the unread backlog from this point.
        readSeen.set(end)
        stats[0] += dropped.getAndSet(0)
        return count
    }

    /**
     * Called on the frame-metrics thread each frame. The slot's version is made
     * odd before the words are written and even after, so a reader can tell a
     * complete frame from one being overwritten.
     */
    internal fun record(intendedVsync: Long, vsync: Long, totalDuration: Long, deadline: Long, gpuDuration: Long, dropCount: Int) {
        // A plain read and a later set are enough, because only this thread ever writes written.
        val frame = written.get()
        val slot = (frame % RING).toInt()
        val base = slot * WORDS
        // The odd value tells a concurrent drain that this slot's words are changing.
        versions.set(slot, 2 * frame + 1)
        ring.set(base, intendedVsync)
        ring.set(base + 1, vsync)
        ring.set(base + 2, totalDuration)
        ring.set(base + 3, deadline)
        ring.set(base + 4, gpuDuration)
        val complete = frame + 1
        versions.set(slot, 2 * complete)
        if (dropCount > 0) this.dropped.addAndGet(dropCount.toLong())
        // Advanced only after the version turns even, so drain never reaches a frame whose words
        // are still being written.
        this.written.set(complete)
        // Wake the loop once half the ring is unread, at most once per drain.
        if (complete - this.readSeen.get() >= RING / 2 && !this.waking.getAndSet(true)) {
            this.wake()
        }
    }

    /**
     * The ring size and per-frame word count fix the layout of ring and versions, and the size of
     * the buffer drain fills.
     */
    internal companion object {
        /** Frames the ring holds. */
        const val RING = 64

        /** Words recorded per frame. */
        const val WORDS = 5
    }
}
