/*
 * Routes each touch of a canvas gesture to one of several receivers, sets up the long-press hold,
 * and decides when a native view may take a contact over. On ACTION_DOWN the event goes first to
 * the host scrolling, then to the text fields, and otherwise to the engine. A hit result (an
 * IntArray) is then requested, and later events are queued in pending until that result arrives.
 * The callback decodes from the result the claim bits, yield bits, long-press count, context flag
 * and an optional candidate view. Buffered candidate events wait until admit hands the gesture
 * either to the module or back to the normal path. Every asynchronous callback captures serial and
 * is ignored once serial has moved on or stop has run, and drain replays queued events in their
 * original order.
 */
package dev.exact.canvas

import android.graphics.Matrix
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import unnamed.CommandQueue

/**
 * Routes a canvas contact between the engine, text fields, the host's [Scrolling] and
 * native views that may take the touch over, and runs the long-press hold.
 */
class Contacts(private val view: ExactView, private val scrolling: Scrolling) {

    /**
     * Callback bodies take the Contacts instance explicitly, and each asynchronous one first
     * compares its captured serial with the current one, so a result from an earlier gesture or
     * from before stop does nothing.
     */
    companion object {
        /**
         * Used by the module contact to map coordinates into a native view; it reports false when
         * no natives are attached.
         */
        private fun transforms(contacts: Contacts, view: View, matrix: Matrix): Boolean {
            val natives = contacts.view.natives
            return natives != null && natives.transform(view, matrix)
        }

        /**
         * With no driving finger the lookup is asynchronous through the view. With a driving
         * finger the result is computed at once, and answer runs before this method returns.
         */
        private fun touchHit(
            finger: AgentModuleFinger?,
            contacts: Contacts,
            event: MotionEvent,
            answer: (IntArray) -> Unit,
        ) {
            if (finger == null) {
                contacts.view.ask(event.x, event.y, answer)
                return
            }
            val x = event.x
            val y = event.y
            var result: IntArray? = null
            contacts.view.owner?.let { owner ->
                result = owner.ask { underPoint(x, y) } as IntArray?
            }
            // The owner lookup is tried first, and Native.under is used only when it yields
            // nothing.
            if (result == null) {
                result = Native.under(x, y)
            }
            answer(result!!)
        }

        private fun underPoint(x: Float, y: Float): IntArray = Native.under(x, y)

        /**
         * Ends the hold wait with the second hit result, taken after the drag-out hold was
         * forwarded.
         */
        private fun completeHold(gesture: Int, contacts: Contacts, hit: IntArray): Unit {
            if (gesture != contacts.serial || contacts.stopped) return
            contacts.finishHold(hit)
        }

        /**
         * Runs when the long-press deadline passes, either posted by hold or run early by drain. A
         * module-owned contact or a pending candidate re-queries the hit; a pending context
         * request goes straight to longPress; otherwise text selection is tried first.
         */
        private fun onHeld(contacts: Contacts) {
            // Returns before clearing heldAt, so the deadline stays recorded while an earlier
            // result is outstanding.
            if (contacts.waiting) return
            contacts.heldAt = 0L
            if (contacts.stopped || !contacts.engine) return
            Exact.touched = SystemClock.uptimeMillis()
            if (contacts.module.owned || contacts.candidate != null) {
                val gesture = contacts.serial
                contacts.waiting = true
                contacts.view.ask(contacts.downX, contacts.downY, { hit -> onHoldExpired(gesture, contacts, hit) })
            } else if (contacts.contextPending) {
                contacts.longPress()
            } else {
                val gesture = contacts.serial
                contacts.waiting = true
                contacts.view.textSelection.begin(contacts.downX, contacts.downY, { begun -> resolveHold(gesture, contacts, begun) })
            }
        }

        /**
         * A long-press count that differs from the one decoded at down makes the host scrolling
         * yield; in either case the queue then resumes.
         */
        private fun onLongPressResult(gesture: Int, contacts: Contacts, hit: IntArray): Unit {
            if (gesture != contacts.serial || contacts.stopped) return
            if (contacts.longPressesIn(hit) != contacts.longPresses) {
                contacts.scrolling.yieldToHosted()
            }
            contacts.waiting = false
            contacts.drain()
        }

        /**
         * When begin reports false the contact falls back to longPress. When it reports true the
         * engine contact is cancelled, scrolling yields, and queued events are replayed.
         */
        private fun resolveHold(gesture: Int, contacts: Contacts, begun: Boolean) {
            if (gesture != contacts.serial || contacts.stopped) return
            if (!begun) {
                contacts.longPress()
            } else {
                contacts.endEngine()
                contacts.scrolling.yieldToHosted()
                contacts.waiting = false
                contacts.drain()
            }
        }

        private fun onHoldExpired(gesture: Int, contacts: Contacts, hit: IntArray): Unit {
            if (gesture != contacts.serial || contacts.stopped) return
            // If a second finger is already queued, the hold is abandoned and finishHold admits
            // any candidate instead.
            contacts.pending.forEach { queued ->
                if (queued.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                    contacts.finishHold(null)
                    return
                }
            }
            DragOut.held(contacts.downTime)
            contacts.view.forward(4, contacts.downX, contacts.downY, contacts.tool, -1L, -1L)
            contacts.view.ask(contacts.downX, contacts.downY, { result -> completeHold(gesture, contacts, result) })
        }
    }

    /**
     * The module contact that hosts drags inside native views; transforms supplies its coordinate
     * mapping.
     */
    private val module = ModuleContact { target, matrix -> transforms(this, target, matrix) }
    /**
     * Copies of events held while the view is not started or a result is awaited; every copy is
     * recycled on replay, clear or overflow.
     */
    private val pending = CommandQueue<MotionEvent>()
    /**
     * Copies buffered while a candidate view is undecided; the first entry is always the down
     * event.
     */
    private val candidateEvents = ArrayList<MotionEvent>()
    private val slop = ViewConfiguration.get(view.context).scaledTouchSlop
    private val held = Runnable { onHeld(this) }
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    private var tool = MotionEvent.TOOL_TYPE_UNKNOWN
    /**
     * True while the engine has received this contact and must be sent ACTION_CANCEL if the
     * contact is taken away.
     */
    private var engine = false
    private var field = false
    private var candidate: View? = null
    /**
     * Non-null only for the duration of dispatch, and only when pendingDrive matches the event.
     */
    private var driving: AgentModuleFinger? = null
    private var contextPending = false
    private var longPresses = 0
    /**
     * Uptime at which the hold fires; 0 means no hold is armed.
     */
    private var heldAt = 0L
    private var originX = 0f
    private var originY = 0f
    /**
     * Low five bits of the first hit value: 1 claims horizontal moves, 2 vertical, 4 limits the
     * vertical claim to moves that are not kept, and 8 or 16 claim upward or downward moves.
     */
    private var claims = 0
    /**
     * Bits 7 and 8 of the first hit value. They let the horizontal or vertical claim lose to a
     * native view that drags on that axis.
     */
    private var yields = 0
    /**
     * Axes the hosted native view drags on: bit 1 horizontal, bit 2 vertical.
     */
    private var hostedAxes = 0
    /**
     * Per-gesture cache for kept: null means the axis has not been decided yet.
     */
    private var scrollsAlong: Boolean? = null
    private var waiting = false
    private var stopped = false
    /**
     * Incremented on every down, on stop and on queue overflow, which makes every outstanding
     * callback stale.
     */
    private var serial = 0

    var pendingDrive: AgentModuleFinger? = null

    internal val sequence: Int
        get() = serial

    val fieldKeeps: Boolean
        get() = this.field && view.fields?.keeps == true

    fun awaiting(view: View): Boolean = candidate === view

    fun dispatch(event: MotionEvent, block: () -> Boolean): Boolean {
        val finger = pendingDrive
        // The finger is exposed as driving only when it matches this event.
        driving = finger.takeIf { fingerDrive -> fingerDrive?.matches(event) == true }
        return try {
            block()
        } finally {
            driving = null
        }
    }

    /**
     * Always cancels the armed hold first, so passing null just disarms it. For an event at uptime
     * 1000 with a 500 ms timeout, heldAt becomes 1500; if the clock already reads 1200, the
     * runnable is posted 300 ms later.
     */
    fun hold(event: MotionEvent?) {
        view.removeCallbacks(held)
        heldAt = 0L
        if (event == null || scrolling.caughtSharedFling) return
        heldAt = event.eventTime + ViewConfiguration.getLongPressTimeout()
        view.postDelayed(held, (heldAt - SystemClock.uptimeMillis()).coerceAtLeast(0L))
    }

    fun retired(view: View) {
        // When the module drops a retired view, the engine contact is cancelled and scrolling
        // yields, so the gesture does not resume against a gone view.
        if (module.retired(view)) {
            hostedAxes = 0
            scrollsAlong = null
            endEngine()
            scrolling.yieldToHosted()
            releaseInterception()
        }
        if (candidate === view) dropCandidate()
    }

    /**
     * The host scroller has taken the gesture. All routing state is dropped, and the field or
     * engine gets ACTION_CANCEL at the given point and tool.
     */
    fun scrollClaimed(x: Float, y: Float, tool: Int) {
        dropCandidate()
        module.cancel()
        hostedAxes = 0
        scrollsAlong = null
        hold(null)
        releaseInterception()
        if (field || engine) {
            view.forward(MotionEvent.ACTION_CANCEL, x, y, tool, 0L, -1L)
        }
        field = false
        engine = false
    }

    fun started() {
        if (view.started) {
            drain()
        }
    }

    /**
     * With start false the candidate is always handed back. The down copy starts the module drag;
     * on success the engine is cancelled only when the hit reported no claims.
     */
    private fun admit(start: Boolean = true) {
        val target = candidate ?: return
        val list = candidateEvents.toList()
        candidateEvents.clear()
        candidate = null
        hold(null)
        if (start && module.begin(target, list.first(), originX, originY, view.natives == null || !view.natives!!.placesFrame(target))) {
            hostedAxes = view.natives?.dragAxes(target) ?: 0
            pendingDrive?.offered(target, list.first())
            scrolling.hosted()
            if (claims == 0) endEngine()
        } else {
            hostedAxes = 0
            releaseInterception()
            if (scrolling.dragging) endEngine()
        }
        // Buffered events after the down are replayed through touch. Because candidate is already
        // null, they take the normal path; afterwards all copies, including the down, are
        // recycled.
        list.drop(1).forEach { touch(it) }
        list.forEach { it.recycle() }
    }

    /**
     * Whether the claims reported under the contact take a move of the given absolute
     * displacements away from the native views on the axes in [axes].
     */
    private fun claimed(absX: Float, absY: Float, kept: Boolean, dy: Float, axes: Int): Boolean {
        if (absX > absY) {
            return (claims and 1) != 0 && ((axes and 1) == 0 || (yields and 1) == 0)
        }
        return ((claims and 2) != 0 && (!kept || (claims and 4) == 0) && ((axes and 2) == 0 || (yields and 2) == 0)) ||
            (!kept && ((if (dy < 0.0f) 8 else 16) and claims) != 0)
    }

    /**
     * Replays queued events in order until a result is awaited or the view stops.
     */
    private fun drain() {
        while (view.started && !waiting && !stopped && !pending.isEmpty()) {
            // A queued event at or past the hold deadline fires the hold first, so the long press
            // sits at its place in the sequence. onHeld clears heldAt when it does not start a
            // wait, so this loop still moves on.
            if (heldAt > 0L && pending.first().eventTime >= heldAt) {
                view.removeCallbacks(held)
                held.run()
                continue
            }
            val queued = pending.removeFirst()
            try {
                touch(queued)
            } finally {
                queued.recycle()
            }
        }
    }

    private fun dropCandidate() {
        candidate = null
        candidateEvents.forEach { it.recycle() }
        candidateEvents.clear()
    }

    private fun releaseInterception() {
        view.natives?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * Sends ACTION_CANCEL at the down point only if the engine actually received the contact.
     */
    private fun endEngine() {
        hold(null)
        if (engine) view.forward(MotionEvent.ACTION_CANCEL, downX, downY, tool, 0L, -1L)
        engine = false
    }

    private fun finishHold(hit: IntArray?) {
        waiting = false
        if (!pending.isEmpty()) {
            // A second finger queued during the hold means no long press; the candidate is
            // admitted and replay continues.
            for (queued in pending) {
                if (queued.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                    contextPending = false
                    admit()
                    drain()
                    return
                }
            }
        }
        // A changed long-press count means the long press was consumed under the contact. The
        // candidate and module are dropped and scrolling yields, and the engine is cancelled
        // unless bit 0x40 is set in the result.
        if (hit != null && longPressesIn(hit) != longPresses) {
            dropCandidate()
            module.cancel()
            hostedAxes = 0
            if ((hit[0] and 0x40) == 0) {
                endEngine()
            }
            scrolling.yieldToHosted()
        } else {
            contextPending = false
            admit()
        }
        drain()
    }

    /**
     * Forwards the same hold action as onHoldExpired, then waits for a fresh hit result and
     * compares its long-press count.
     */
    private fun longPress() {
        DragOut.held(downTime)
        view.forward(4, downX, downY, tool, -1L, -1L)
        val gesture = serial
        waiting = true
        view.ask(downX, downY, { hit -> onLongPressResult(gesture, this, hit) })
    }

    /**
     * Index is 3 + hit[1]·11 + 5 when bit 0x20 is set + 7. For example, hit[1] 2 with the bit set
     * gives index 37. An index out of range yields the current longPresses, so missing data counts
     * as unchanged.
     */
    private fun longPressesIn(hit: IntArray): Int =
        hit.getOrElse(3 +
            (hit.getOrElse(1) { 0 }) * 11 +
            (if (hit.isNotEmpty() && (hit[0] and 0x20) != 0) 5 else 0) +
            7) { longPresses }

    fun resume() {
        stopped = false
    }

    /**
     * Returns the index of the first sample, historical ones first, that lies more than slop from
     * the down point on either axis. The current sample counts as historySize, and -1 means the
     * slop was never crossed. With slop 8, a down at x 100 and history x values 104 and 110, the
     * result is 1.
     */
    private fun crossingSample(event: MotionEvent): Int {
        for (i in 0 until event.historySize) {
            if (Math.abs(event.getHistoricalX(i) - downX) > slop || Math.abs(event.getHistoricalY(i) - downY) > slop) {
                return i
            }
        }
        return if (Math.abs(event.x - downX) > slop || Math.abs(event.y - downY) > slop) {
            event.historySize
        } else {
            -1
        }
    }

    /**
     * An index equal to historySize selects the current sample, matching what crossingSample
     * returns.
     */
    private fun sampleX(event: MotionEvent, i: Int): Float =
        if (i < event.historySize) event.getHistoricalX(i) else event.x

    private fun sampleY(event: MotionEvent, i: Int): Float =
        if (i < event.historySize) event.getHistoricalY(i) else event.y

    /**
     * Whether the host's scroller must be kept off this motion while a module drag is
     * active: the natives keep the touch, the axis is already known to scroll along, or
     * a sample past the slop moves along a kept axis.
     */
    private fun disallowScrolling(event: MotionEvent): Boolean {
        if (!module.active) return false
        if (view.natives?.keeps == true || scrollsAlong == true) return true
        // Once the axis is cached as not kept, and for anything but a move, the drag no longer
        // holds the scroller off.
        if (scrollsAlong != null || event.actionMasked != MotionEvent.ACTION_MOVE) return false
        // The inclusive range also checks the current sample; here the distance is Euclidean,
        // unlike the per-axis test in crossingSample.
        for (i in 0..event.historySize) {
            val x = sampleX(event, i) - downX
            val y = sampleY(event, i) - downY
            if (Math.hypot(x.toDouble(), y.toDouble()).toFloat() > slop && keepsAxis(x, y)) {
                return true
            }
        }
        return false
    }

    /**
     * Whether the hosted native view drags along the dominant axis of the motion, or the
     * module scrolls it.
     */
    private fun keepsAxis(dx: Float, dy: Float): Boolean {
        // A tie between |dx| and |dy| counts as vertical.
        val vertical = Math.abs(dx) <= Math.abs(dy)
        val fits = if (vertical) (hostedAxes and 2) != 0 else (hostedAxes and 1) != 0
        return fits || module.scrolls(dx, dy)
    }

    /**
     * Whether the motion stays with the hosted view; the axis decision is cached per gesture.
     */
    private fun kept(dx: Float, dy: Float): Boolean {
        if (view.natives?.keeps == true) return true
        if (scrollsAlong == null) {
            scrollsAlong = keepsAxis(dx, dy)
        }
        return scrollsAlong == true
    }

    /**
     * Advancing serial drops every in-flight callback. Queued and buffered copies are recycled,
     * and the field and engine contacts are cancelled.
     */
    fun stop() {
        stopped = true
        serial++
        waiting = false
        view.textSelection.stop()
        hold(null)
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            event.recycle()
        }
        pending.clear()
        dropCandidate()
        module.clear()
        hostedAxes = 0
        yields = 0
        claims = 0
        scrollsAlong = null
        releaseInterception()
        if (field) {
            view.fields?.cancel()
        }
        if (engine) view.forward(MotionEvent.ACTION_CANCEL, downX, downY, tool, 0L, -1L)
        engine = false
        field = false
    }

    /**
     * Always returns true, so every event of the gesture counts as consumed.
     */
    fun touch(event: MotionEvent): Boolean {
        if (stopped) return true
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            hold(null)
        }
        if (!view.started) {
            // Before start, a queue can only begin with a down; past 240 queued events the whole
            // queue is discarded.
            if (pending.isEmpty() && event.actionMasked != MotionEvent.ACTION_DOWN) return true
            pending.addLast(MotionEvent.obtain(event))
            if (pending.size > 240) {
                val iterator = pending.iterator()
                while (iterator.hasNext()) {
                    iterator.next().recycle()
                }
                pending.clear()
                return true
            }
        } else {
            // While awaiting a result, events are queued. Past 240 the wait is abandoned: serial
            // advances, the field is told under with 0 and dropped, the engine becomes the
            // receiver, and drain replays the queue.
            if (waiting) {
                pending.addLast(MotionEvent.obtain(event))
                if (pending.size <= 240) return true
                serial++
                waiting = false
                hold(null)
                if (field) {
                    view.fields?.let { it.under(it.serial, 0) }
                }
                field = false
                engine = true
                dropCandidate()
                module.clear()
                hostedAxes = 0
                yields = 0
                claims = 0
                scrollsAlong = null
                scrolling.yieldToHosted()
                drain()
                return true
            }
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                module.clear()
                dropCandidate()
                hostedAxes = 0
                yields = 0
                claims = 0
                scrollsAlong = null
                hold(null)
                releaseInterception()
                downX = event.x
                downY = event.y
                downTime = event.downTime
                tool = event.getToolType(0)
                engine = false
                field = false
                view.fingers.began(event)
                // The host scrolling gets the down first, the fields only if it declines, and the
                // engine only if both decline.
                val contactBegan = scrolling.touch(event)
                val fieldContacts = if (contactBegan) null else view.fields
                field = !contactBegan && fieldContacts?.touch(event) == true
                if (!field && !contactBegan) {
                    engine = true
                    view.fingers.relay(event)
                }
                // The scrolling and field serials are captured so the result can be checked
                // against the gestures they belonged to.
                val gesture = ++serial
                val scrollingSerial = scrolling.serial
                val fieldSerial = view.fields?.serial ?: 0
                // The copy keeps the down alive after the caller's event is reused, and the
                // callback recycles it in its finally block.
                val obtain = MotionEvent.obtain(event)
                // Set before touchHit because the callback may run synchronously and clear it
                // before touchHit returns.
                waiting = true
                val finger = driving
                touchHit(finger, this, event, { hit ->
                    try {
                        if (gesture == serial && !stopped) {
                            // The field keeps the contact only if under accepts the third hit
                            // value; otherwise the engine takes over.
                            if (field) {
                                field = view.fields?.let { it.under(fieldSerial, hit.getOrElse(2) { 0 }) } == true
                                engine = !field
                            }
                            if (engine) {
                                hold(obtain)
                            }
                            scrolling.under(scrollingSerial, hit)
                            val head = hit.getOrElse(0) { 0 }
                            yields = (head ushr 7) and 3
                            claims = head and 31
                            // Offset of the candidate block. For example, hit[1] 1 without bit
                            // 0x20 gives 14: the taker fields sit at 14, 19 and 20, the session at 22
                            // and 23, the origin bits at 24 and 25, and the context flag at 26.
                            // The block needs 27 values.
                            val block = 3 + (hit.getOrElse(1) { 0 }) * 11 + (if ((head and 0x20) != 0) 5 else 0)
                            longPresses = longPressesIn(hit)
                            contextPending = hit.getOrElse(block + 12) { 0 } != 0
                            if (!field && hit.size >= block + 13) {
                                // Two ints carry the low and high halves of a 64-bit session.
                                val session = (hit[block + 8].toLong() and 0xffffffffL) or (hit[block + 9].toLong() shl 32)
                                candidate = view.natives?.taker(hit[block], hit[block + 5], hit[block + 6], session)
                                // A driving finger limits the candidate to its own target view.
                                if (finger != null && candidate !== finger.target) {
                                    candidate = null
                                }
                                originX = java.lang.Float.intBitsToFloat(hit[block + 10])
                                originY = java.lang.Float.intBitsToFloat(hit[block + 11])
                                if (candidate != null) {
                                    // If scrolling took the down, the engine still receives it
                                    // now, so the contact can later be cancelled like any other.
                                    if (contactBegan) {
                                        engine = true
                                        view.fingers.relay(obtain)
                                        hold(obtain)
                                    }
                                    candidateEvents.add(MotionEvent.obtain(obtain))
                                    // A pending context request defers admission until the hold
                                    // resolves in finishHold.
                                    if (!contextPending) {
                                        admit()
                                    }
                                }
                            }
                            waiting = false
                            drain()
                        }
                    } finally {
                        obtain.recycle()
                    }
                })
                return true
            }
            if (candidate != null) {
                candidateEvents.add(MotionEvent.obtain(event))
                val crossingSample = crossingSample(event)
                // A cancel or 240 buffered events hand the contact back without starting the
                // module.
                if (candidateEvents.size >= 240 || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    admit(false)
                    return true
                }
                if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                    admit()
                    return true
                }
                // At the first sample past slop, claims under the contact win unless the native
                // view drags on that axis and yields it; a claimed move hands the candidate back.
                if (crossingSample >= 0) {
                    val dx = sampleX(event, crossingSample) - downX
                    val dy = sampleY(event, crossingSample) - downY
                    admit(!claimed(Math.abs(dx), Math.abs(dy), true, dy, (candidate?.let { view.natives?.dragAxes(it) } ?: 0)))
                    return true
                }
                // Other moves within slop stay buffered, while an up admits the candidate.
                if (event.actionMasked != MotionEvent.ACTION_UP) return true
                admit()
                return true
            }
            if (module.active && event.actionMasked == MotionEvent.ACTION_MOVE) {
                val crossingSample = crossingSample(event)
                if (crossingSample >= 0) {
                    val dx = sampleX(event, crossingSample) - downX
                    val dy = sampleY(event, crossingSample) - downY
                    val kept = kept(dx, dy)
                    // A claimed move ends the module drag, and the engine keeps the contact.
                    // Otherwise the engine is cancelled, and scrolling yields when the axis is
                    // kept.
                    if (engine && claimed(Math.abs(dx), Math.abs(dy), kept, dy, hostedAxes)) {
                        module.clear()
                        hostedAxes = 0
                        scrollsAlong = null
                        releaseInterception()
                    } else {
                        if (engine) endEngine()
                        if (kept) scrolling.yieldToHosted()
                    }
                }
            } else if (module.active && event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                if (engine) endEngine()
                scrolling.yieldToHosted()
            }
            // Scrolling is held off while disallowScrolling holds. An event it consumes disarms
            // the hold and is marked as scrolled on the driving finger.
            if (scrolling.touch(event, disallowScrolling(event))) {
                driving?.setScrolled(true)
                hold(null)
                return true
            }
            if (field && view.fields?.touch(event) == true) {
                hold(null)
                return true
            }
            if (module.owned) {
                val action = event.actionMasked
                // Ending the engine before delivery keeps its cancel ahead of the module's final
                // event.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    endEngine()
                }
                val b = module.deliver(event)
                driving?.received(b, event.actionMasked)
                val action2 = event.actionMasked
                if (action2 == MotionEvent.ACTION_UP || action2 == MotionEvent.ACTION_CANCEL) {
                    hostedAxes = 0
                    scrollsAlong = null
                    releaseInterception()
                    return true
                }
            } else {
                // A negative result stops processing. Result 2 keeps the hold armed until slop is
                // crossed, and results 1 and 3 clear the engine flag, with 1 also recording the
                // touch time.
                val machineCheck = view.fingers.touch(event)
                if (machineCheck < 0) return true
                if (machineCheck != 2 || crossingSample(event) >= 0) {
                    hold(null)
                }
                if (machineCheck == 1) {
                    Exact.touched = event.eventTime
                }
                if (engine) {
                    view.fingers.forward(event, machineCheck)
                }
                if (machineCheck == 1 || machineCheck == 3) {
                    engine = false
                    return true
                }
            }
        }
        return true
    }
}
