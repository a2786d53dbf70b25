/*
 * Keeps one live observation of where the window is and decides which fold report from the
 * platform belongs to it. start begins collecting the updates flow on the main dispatcher. Each
 * new placement, set through moved or observe, replaces the observation and restarts that
 * collection. The restarted collection then accepts a report, holds it back for a second one, or
 * drops it, by checking whether its folds span the current and previous bounds. report prefers a
 * direct snapshot read, falls back to the stored layout, and passes the chosen folds to
 * windowFold.
 */
package dev.exact.canvas

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo

/**
 * Tracks the display folds reported for a window, and which report can be
 * believed for the window's current placement.
 */
internal class WindowFolds(
    private val updates: Flow<WindowLayoutInfo>,
    /**
     * Reads the current report directly; `null` where none can be read. Cleared
     * once a read turns out to be unsupported. See [report].
     */
    private var snapshot: (() -> WindowLayoutInfo)?,
    /** The window's current placement. */
    private val currentWindow: () -> FoldWindow,

    /** Called whenever the set of [FoldingFeature]s a window can see may have changed. */
    private val changed: () -> Unit,
) {
    /**
     * A placement of the window, and the layout the system reported once it was
     * believed to have these bounds.
     */
    internal class Observation(
        val window: FoldWindow,
        /** The placement before this one, if any. */
        val previous: FoldWindow?,
        /** What the platform reported for [window], once it is believed. */
        var layout: Layout? = null,
        /**
         * Whether this observation was made to wait for a second report, because
         * the first one also fitted [previous].
         */
        val confirming: Boolean = false,
    )

    /** This window's live observation. */
    private var observation: Observation? = null

    /**
     * Collection runs on the main dispatcher, so the collector reads and writes observation on the
     * main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /** Whether a restart of the collector is pending. */
    private var subscribing = false
    /**
     * The running collection's job, which the next subscribe cancels and joins before starting its
     * own.
     */
    private var collector: Job? = null

    private var started = false

    /** Starts observing the platform's reports. */
    fun start() {
        // A repeated call returns here, so only one collection is ever started by start.
        if (started) return
        started = true
        subscribe()
    }

    /** Stops observing the platform. */
    fun stop() {
        scope.cancel()
    }

    /**
     * Restarts the collector for whatever [observation] is, after the previous
     * collector has finished.
     */
    private fun subscribe() {
        if (subscribing) return
        subscribing = true
        scope.launch {
            // Waiting for the old collector to finish means two collections never run at once, and
            // so never both write active.layout.
            collector?.cancelAndJoin()
            subscribing = false
            // With no observation yet, nothing is collected until moved or observe supplies one
            // and calls subscribe again.
            val active = observation ?: return@launch
            collector = coroutineContext.job
            // Cleared by the first report that fits this observation; a confirming observation
            // accepts that first fitting report as is, so a report is confirmed at most once.
            var unjudged = true
            updates.collect { info ->
                // Reports for an observation that has since been replaced are ignored.
                if (active !== observation) return@collect
                // When direct reads work, report computes the layout itself, so the flow only
                // serves to trigger changed.
                if (snapshot == null) {
                    val current = currentWindow()
                    if (active.window != current) {
                        // The window has moved: the report is kept only if it fits
                        // the new placement and not the old one.
                        val surface = if (
                            !fits(info, current) || fits(info, active.window)
                        ) null else info
                        // Example: the window moved from bounds A to B, and the report's
                        // horizontal fold is as wide as both. It fits A, so surface is null and
                        // moved may only keep an old layout of matching size.
                        moved(current, active, surface)
                    } else if (fits(info, current)) {
                        val known = active.layout
                        val previous = active.previous
                        // A report is held back only when it differs from the stored layout, also
                        // fits the previous placement, and is not the first fitting report of an
                        // observation that was already made to confirm.
                        if (
                            (known == null || known.window != current || known.info != info) &&
                            (!unjudged || !active.confirming) &&
                            previous != null && fits(info, previous)
                        ) {
                            // A new report that also fits the previous placement may
                            // be stale, so a second one is awaited to confirm it.
                            observe(Observation(current, active.previous, active.layout, true))
                        } else {
                            // Reports that fit only the current placement, or that repeat the
                            // known layout, are stored at once.
                            active.layout = Layout(info, current)
                        }
                        unjudged = false
                    }
                }
                // Called for every report reaching the live observation, whether or not it was
                // stored.
                changed()
            }
        }
    }

    /**
     * Whether every fold in [info] spans [window] across its full width (for a
     * horizontal fold) or full height (for a vertical one).
     */
    private fun fits(info: WindowLayoutInfo, window: FoldWindow): Boolean =
        info.displayFeatures.filterIsInstance<FoldingFeature>().all { fold ->
            val bounds = fold.bounds
            // A fold wider than it is tall runs horizontally.
            val orientation = if (bounds.width() > bounds.height()) {
                // Equal width and height, including a zero-sized fold, count as vertical.
                FoldingFeature.Orientation.HORIZONTAL
            } else {
                FoldingFeature.Orientation.VERTICAL
            }
            if (orientation != FoldingFeature.Orientation.VERTICAL) {
                // Example: a fold 1080 wide and 0 tall is horizontal, so it fits a window 1080
                // pixels wide whatever its height.
                fold.bounds.width() == window.bounds.width()
            } else {
                fold.bounds.height() == window.bounds.height()
            }
        }

    /**
     * The fold geometry for [window], as handed to [windowFold].
     *
     * A direct read that throws [UnsupportedOperationException] is not tried
     * again.
     */
    fun report(window: FoldWindow, fullscreen: Boolean): IntArray? {
        // Any exception other than UnsupportedOperationException propagates to the caller.
        val snapshot = try {
            this.snapshot?.invoke()
        } catch (e: UnsupportedOperationException) {
            this.snapshot = null
            null
        }
        val at = observation
        // Without a direct read, a change of placement is recorded here, so the collector judges
        // later reports against the new bounds.
        if (at == null || snapshot == null && at.window != window) {
            moved(window, at)
        }
        // Reads observation again because moved may just have replaced it, possibly carrying over
        // the old layout.
        val layout = if (snapshot != null) Layout(snapshot, window) else observation?.layout

        return windowFold(
            (layout?.info?.displayFeatures ?: emptyList()).filterIsInstance<FoldingFeature>(),
            window.bounds,
            fullscreen,
            layout?.window?.bounds ?: window.bounds,
        )
    }

    /** The report the system gave for a particular placement of the window. */
    data class Layout(
        val info: WindowLayoutInfo,
        val window: FoldWindow,
    )

    /**
     * Moves the observation to [window]. A given [report] becomes its layout;
     * otherwise the previous layout is kept if its window has the same display,
     * rotation and size.
     */
    private fun moved(
        window: FoldWindow,
        previous: Observation?,
        report: WindowLayoutInfo? = null,
    ) {
        /**
         * Example: a layout taken at 1080 by 2400 on the same display and rotation survives a move
         * to another position with that size, but not a rotation.
         */
        observe(
            Observation(
                window,
                previous?.window,
                report?.let { Layout(it, window) }
                    ?: previous?.layout?.takeIf { layout ->
                        layout.window.display == window.display &&
                            layout.window.rotation == window.rotation &&
                            layout.window.bounds.width() ==
                            window.bounds.width() &&
                            layout.window.bounds.height() ==
                            window.bounds.height()
                    },
            ),
        )
    }

    /** Stores an observation and, once started, restarts observing the platform for it. */
    private fun observe(observation: Observation) {
        // Before start this only stores the observation, and start's first subscribe picks it up.
        this.observation = observation
        if (started) subscribe()
    }
}
