/*
 * Turns raw touch events on scrollable panels into pan, fling, pinch-zoom and double-tap-zoom
 * calls for the engine. The view calls catches on touch-down while a fling coasts, then down to
 * arm a gesture, then touch for every later event, and stopped or halt to tear down. All of these
 * share the flags target, owns, panning and scaling. Each event reaches a ScaleGestureDetector and
 * a GestureDetector before touch runs its own pan logic, so pinch and double-tap flags are already
 * set. A released pan may hand off to an OverScroller, which is stepped once per Choreographer
 * frame until halt.
 */
package dev.exact.canvas

import android.view.Choreographer
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.OverScroller
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The gesture arbiter for scrollable panels. The view hands it touch events; it decides between
 * panning, flinging, pinch zooming and double-tap zooming, and reports each step to the engine
 * through [Host]. Every [touch] returns whether the gesture is owned (the caller consumes then);
 * ownership ends when the gesture ends.
 */
class Zooming(private val view: ExactView, private val host: Host) {

    /** How this class effects engine input. */
    interface Host {
        /** Moves the content of [scroller] by [dx], [dy]. */
        fun pan(scroller: Scrolling.Scroller, dx: Float, dy: Float)

        /** Runs an engine call. */
        fun tell(action: () -> Unit)

        /** Claims the gesture for the touch point [x], [y] of [tool]. */
        fun took(x: Float, y: Float, tool: Int)
    }

    /** Whether a touch-down caught the in-flight fling. */
    private var caught = false

    /**
     * A double-tap was recognized during the current touch: it suppresses the pan and, unless a
     * scale happened, zooms on release. Cleared on every touch-down.
     */
    private var doubled = false

    /** Where the current gesture began — the touch slop reference. */
    private var downX = 0f
    private var downY = 0f

    // The previous fling frame's offsets, so each step applies just this frame's delta.
    private var flingX = 0
    private var flingY = 0

    /** The panel whose fling is coasting. */
    private var flung: Scrolling.Scroller? = null

    /** The last focus point of the scale gesture. */
    private var focusX = 0f
    private var focusY = 0f

    /**
     * Last applied finger position; each move pans by the difference from it and then overwrites
     * it.
     */
    private var lastX = 0f
    private var lastY = 0f

    /** Whether this policy owns the current gesture. */
    var owns: Boolean = false
        /**
         * Set only inside this class, by take and down, and cleared on release, cancel and
         * stopped.
         */
        private set

    /**
     * Armed when a finger lifts from an owned two-finger touch that is not panning; the remaining
     * finger starts a pan once the target can scroll.
     */
    private var panAfter = false

    /**
     * True between beginPan and endPan; while set, moves pan the target and a release may start a
     * fling.
     */
    private var panning = false

    /** Whether a drag past the touch slop may start a pan. */
    private var pans = false

    /**
     * A scale gesture *happened* during the current touch (cleared on touch-down). Distinct from
     * [scaling]: a touch that scaled does not zoom-tap on release.
     */
    private var scaled = false

    /**
     * True only between onScaleBegin and onScaleEnd, or until stopped clears it.
     */
    private var scaling = false

    /** Whether a double-tap may zoom during the current touch. */
    private var taps = false

    /** The captured panel, while the gesture is in progress. */
    private var target: Scrolling.Scroller? = null

    /** Tool of the current gesture's pointer. */
    private var tool = 0

    /**
     * Obtained afresh on every down and recycled on release or stopped, so it is null outside a
     * gesture.
     */
    private var tracker: VelocityTracker? = null

    private val config: ViewConfiguration = ViewConfiguration.get(view.context)
    /**
     * A drag must travel past slop before it may pan. Release speeds below minFling end a pan
     * without coasting, and velocities are capped at maxFling.
     */
    private val slop = config.scaledTouchSlop
    private val minFling = config.scaledMinimumFlingVelocity
    private val maxFling = config.scaledMaximumFlingVelocity
    private val frames: Choreographer = Choreographer.getInstance()

    /**
     * Id of the finger whose motion drives the pan; it stays -1 until the first down.
     */
    private var pointer = -1

    /**
     * Computes the coast after a released pan; endPan starts it at 0,0, so its offsets are
     * distances from the release point.
     */
    private val fling = OverScroller(view.context)

    /**
     * Pinch and quick-scale both pass through this detector. Its onScaleBegin, onScale and
     * onScaleEnd send Native.zoom with 0, 1 and 2 in turn as the second argument.
     */
    private val scale = ScaleGestureDetector(view.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val scroller = target
            // A pinch whose focus lies outside the target's port is declined, so no later scale
            // callback fires for it.
            if (scroller == null || !scroller.port.contains(detector.focusX, detector.focusY)) return false
            take(detector.focusX, detector.focusY)
            // A pan in progress ends with zero velocity, so a pinch never starts a fling.
            endPan(0f, 0f)
            scaling = true
            scaled = true
            focusX = detector.focusX
            focusY = detector.focusY
            host.tell { Native.zoom(scroller.id, 0, 1f, 0f, 0f, 0f, 0f) }
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scroller = target ?: return false
            // Each step sends the previous focus, the new focus and the incremental factor, so the
            // engine can follow a moving focus; for example, 100,100 to 104,98 with factor 1.05.
            val fromX = focusX
            val fromY = focusY
            val factor = detector.scaleFactor
            val toX = detector.focusX
            val toY = detector.focusY
            focusX = toX
            focusY = toY
            host.tell { Native.zoom(scroller.id, 1, factor, fromX, fromY, toX, toY) }
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val scroller = target ?: return
            scaling = false
            host.tell { Native.zoom(scroller.id, 2, 1f, 0f, 0f, 0f, 0f) }
        }
    }).apply { isQuickScaleEnabled = true }

    // The gesture detector only carries the double-tap; its longpress is disabled.
    private val gestures = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // taps comes from down; when it is false, the double-tap passes through unclaimed.
            if (!taps) return false
            take(e.x, e.y)
            doubled = true
            val x = e.x
            val y = e.y
            // The zoomTap sequence starts here with 0 and is finished on release with 1, unless a
            // pinch happened in between.
            host.tell { Native.zoomTap(0, x, y) }
            return true
        }
    }).apply { setIsLongpressEnabled(false) }

    /** One fling frame: moves the flung panel and stops once the coast ends or hits an edge. */
    private val flinger: Choreographer.FrameCallback = Choreographer.FrameCallback {
        // A frame that fires after halt has cleared flung does nothing.
        val scroller = flung ?: return@FrameCallback
        if (!fling.computeScrollOffset()) {
            halt()
            view.timerReport()
            return@FrameCallback
        }
        // OverScroller positions are absolute from the fling start. If currX goes 12 and then 30,
        // the steps are 12 and 18.
        val dx = (fling.currX - flingX).toFloat()
        val dy = (fling.currY - flingY).toFloat()
        flingX = fling.currX
        flingY = fling.currY

        // The position before the pan is kept to tell afterwards whether the content really moved.
        val beforeX = scroller.at(true)
        val beforeY = scroller.at(false)

        host.pan(scroller, dx, dy)

        // Stop conditions: the coast ran out, or it wanted to move but the content stayed put.
        val moved = abs(scroller.at(true) - beforeX) + abs(scroller.at(false) - beforeY) > 0.01f
        if (!fling.isFinished) {
            // A step of more than half a pixel that moved the content by no more than 0.01 means
            // the panel stopped at an edge, so the coast ends early; tiny steps keep going.
            if (!moved && abs(dx) + abs(dy) > 0.5f) {
                halt()
            } else {
                frames.postFrameCallback(flinger)
            }
        } else {
            halt()
        }
        view.timerReport()
    }

    val active: Boolean get() = flung != null

    /** Whether [scroller] is the panel currently flinging. */
    fun flinging(scroller: Scrolling.Scroller): Boolean = flung === scroller

    /** Claims the gesture, unless it is already owned and was not caught from a fling. */
    private fun take(x: Float, y: Float) {
        // A second claim during an owned gesture is dropped, so host.took runs once per gesture
        // unless caught is set.
        if (owns && !caught) return
        owns = true
        host.took(x, y, tool)
    }

    /**
     * Ends a pan with the release velocity [x], [y]: fast enough, the content keeps coasting on the
     * fling-frame clock, and the engine is told where it will come to rest.
     */
    private fun endPan(x: Float, y: Float) {
        val s = target ?: return
        // endPan is called from several places and returns at once when no pan is running, so a
        // second call sends nothing.
        if (!panning) return
        panning = false
        // The speed is the length of the velocity vector: 300 and 400 px/s give 500, which is then
        // compared with minFling. The fling bounds are unlimited, because flinger detects edges
        // frame by frame.
        val fling = hypot(x, y) >= minFling
        if (fling) {
            // Coast with the release velocity (already in scroll direction).
            this.fling.fling(
                0, 0, x.toInt(), y.toInt(),
                Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE
            )
            flingX = 0
            flingY = 0
            flung = s
            frames.postFrameCallback(flinger)
        }
        // The rest point is the current position plus the coast's final offset: at 300 with finalX
        // 450, the engine is told 750. Without a fling it is just the current position.
        val restX = s.at(true) + (if (fling) this.fling.finalX.toFloat() else 0f)
        val restY = s.at(false) + (if (fling) this.fling.finalY.toFloat() else 0f)
        host.tell { Native.scrollDrag(s.id, true, x, y, true, restX, restY, fling) }
    }

    /** Touch-down: arm the policy for a fresh gesture. */
    fun down(event: MotionEvent, target: Scrolling.Scroller?, taps: Boolean, doubled: Boolean) {
        // Every per-gesture flag is reset here, so down must come before any touch of the same
        // gesture.
        this.target = target
        this.taps = taps
        // A touch that caught a fling on its own panel owns the gesture and may pan at once,
        // without waiting for the slop. Otherwise only the doubled argument enables pans.
        pans = doubled || (caught && target != null)
        owns = caught && target != null
        panning = false
        panAfter = false
        scaling = false
        scaled = false
        this.doubled = false
        pointer = event.getPointerId(0)
        tool = event.getToolType(0)
        downX = event.x
        downY = event.y
        lastX = event.x
        lastY = event.y
        tracker?.recycle()
        tracker = VelocityTracker.obtain().also { it.addMovement(event) }
        // caught has been read into pans and owns just above, and is cleared before any later
        // event.
        caught = false
        // With no target, the detectors never see this gesture and touch returns false for all its
        // events.
        if (target == null) return
        // Prime both detectors with the down.
        scale.onTouchEvent(event)
        gestures.onTouchEvent(event)
    }

    /**
     * A touch-down at [x], [y] while a panel is flinging: halts the fling and reports whether the
     * touch landed on the flung panel.
     */
    fun catches(x: Float, y: Float): Boolean {
        val s = flung ?: return false
        halt()
        // The fling stops even when the touch lands elsewhere; caught is true only for a hit
        // inside the flung panel's port.
        caught = s.port.contains(x, y)
        return caught
    }

    /** Feed a touch event; returns whether this policy owns the gesture. */
    fun touch(event: MotionEvent, multi: Boolean = false): Boolean {
        if (target == null) return false

        tracker?.addMovement(event)

        // Both detectors see the event before the switch, so flags set by their callbacks, such as
        // scaling and doubled, already apply to it.
        scale.onTouchEvent(event)
        gestures.onTouchEvent(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // A pinch scales; while scaling it owns the gesture and never drags. Extra fingers
                // suppress the pan too.
                if (scaling || event.pointerCount > 1) return owns
                // With multi set, a move that is not already panning is left to other handlers.
                if (!panning && multi) return false

                val tracked = event.findPointerIndex(pointer)
                // If the tracked finger is gone, the first finger takes over.
                val index = if (tracked >= 0) tracked else {
                    pointer = event.getPointerId(0); 0
                }

                val x = event.getX(index)
                val y = event.getY(index)

                // A pan starts once the finger leaves the slop circle, or at once when the gesture
                // is already owned. Going from 100,100 to 105,112 is 13 px. A recognized
                // double-tap blocks the pan.
                if (!panning && pans && !doubled && (owns || hypot(x - downX, y - downY) > slop)) {
                    take(x, y)
                    beginPan(x, y)
                } else if (panAfter) {
                    // The remaining finger of a two-finger touch pans once the target can scroll.
                    val t = target!!
                    // A maxX or maxY above zero means the panel has room to scroll.
                    if (t.maxX > 0f || t.maxY > 0f) {
                        panAfter = false
                        beginPan(lastX, lastY)
                    }
                }

                if (panning) {
                    val s = target!!
                    // The step is the old position minus the new one: a finger moving from 200 to
                    // 190 pans by +10.
                    host.pan(s, lastX - x, lastY - y)
                    lastX = x
                    lastY = y
                }
                return owns
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // Switch to a finger that stays down.
                val i = if (event.actionIndex == 0) 1 else 0
                if (i < event.pointerCount) {
                    pointer = event.getPointerId(i)
                    lastX = event.getX(i)
                    lastY = event.getY(i)
                }
                // pointerCount still includes the lifting finger, so 2 means exactly one finger
                // remains.
                if (owns && !panning && event.pointerCount == 2) {
                    panAfter = true
                }

                // The pointer set changed, so the velocity baseline is stale.
                tracker?.clear()
                return owns
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val up = event.actionMasked == MotionEvent.ACTION_UP
                // A release after a double-tap finishes the tap zoom; a cancel or an earlier pinch
                // skips it.
                if (up && doubled && !scaled) {
                    val x = event.x
                    val y = event.y
                    if (target != null) {
                        host.tell { Native.zoomTap(1, x, y) }
                    }
                }
                val velocity = tracker
                var dx = 0f
                val dy: Float
                if (up && panning && velocity != null) {
                    // Velocity is in pixels per second and capped at maxFling. It is negated to
                    // match the direction of the pan steps sent to host.pan.
                    velocity.computeCurrentVelocity(1000, maxFling.toFloat())
                    dx = -velocity.getXVelocity(pointer)
                    dy = -velocity.getYVelocity(pointer)
                } else {
                    dy = 0f
                }

                // Ownership is read before it is cleared, so the caller still consumes the final
                // event of an owned gesture.
                val owned = owns
                endPan(dx, dy)
                owns = false
                target = null
                tracker?.recycle()
                tracker = null
                return owned
            }
        }

        return owns
    }

    /** Halt any in-flight fling. */
    fun halt() {
        val s = flung ?: return
        flung = null
        fling.forceFinished(true)
        frames.removeFrameCallback(flinger)
        // The engine is told only when a fling was actually running.
        host.tell { Native.flingEnded(s.id) }
    }

    /** The gesture has ended or been cancelled: settle without completing the tap. */
    fun stopped() {
        halt()
        // A pan in progress ends without velocity, so no fling starts here.
        if (panning) endPan(0f, 0f)
        // An open pinch is closed with the same end call that onScaleEnd sends.
        if (scaling) {
            scaling = false
            target?.let {
                host.tell { Native.zoom(it.id, 2, 1f, 0f, 0f, 0f, 0f) }
            }
        }
        owns = false
        target = null
        caught = false
        tracker?.recycle()
        tracker = null
    }

    /** Start a pan drag on the scroller under a touch. */
    private fun beginPan(x: Float, y: Float) {
        val s = target ?: return
        panning = true
        lastX = x
        lastY = y
        // The engine is told a drag began, with all values zero; endPan later sends the release
        // with velocity and rest point.
        host.tell { Native.scrollDrag(s.id, false, 0f, 0f, false, 0f, 0f, false) }
    }
}
