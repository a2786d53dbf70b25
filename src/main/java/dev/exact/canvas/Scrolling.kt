/*
 * The host's scroll arbiter. The engine describes its scrollable panels (scrollers) and sheets in
 * packed int records: in each frame's scroller list (Owner.Pub.scrollers, from Native.scrollers())
 * and in the hit result under a contact. Contacts hands every canvas touch here first; a panel
 * under the finger that can move takes the gesture through Zooming (pan, fling, pinch and
 * double-tap zoom), and a sheet under the finger is dragged by vertical moves. Pans are applied to
 * the local copy of the panel at once and sent to the engine through the owner; an inner panel
 * that reaches its edge hands the rest of the move to the panel around it (a Sent record). A
 * released pan settles on the panel's snap ranges (ScrollingKt). Drags of panels that ask for it
 * also drive the keyboard dismissal.
 *
 * Record layouts (all floats as raw int bits):
 *  - scroller, 11 ints: id, port left, top, right, bottom, offset x, offset y, max x, max y,
 *    flags (bit 0 double-tap zoom; bits 1-2 the keyboard dismissal reason of Dismissal), revision.
 *  - sheet, 5 ints: id, surface, offset, extent, flags.
 *  - frame list: count, then count scroller records.
 *  - hit result: [1] is the count of scroller records from index 3, innermost first; when bit 0x20
 *    of [0] is set, a sheet record follows them.
 */
package dev.exact.canvas

import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.OverScroller
import kotlin.math.abs

class Scrolling(private val view: ExactView) : Zooming.Host {

    /** One scrollable panel, as the engine last described it. */
    class Scroller(val id: Int) {
        /** The panel's visible rectangle in view coordinates. */
        val port = RectF()
        private var x = 0f
        private var y = 0f
        /** The scroll range on each axis; above zero means the panel can move on that axis. */
        var maxX = 0f
        var maxY = 0f
        var flags = 0
        var rev = 0

        /** Snap ranges per axis, as flat (low, high) pairs, and their parallel stop flags. */
        val snaps: Array<FloatArray> = arrayOf(FloatArray(0), FloatArray(0))
        val stops: Array<BooleanArray> = arrayOf(BooleanArray(0), BooleanArray(0))

        /** The current offset on the horizontal or vertical axis. */
        fun at(horizontal: Boolean): Float = if (horizontal) x else y

        /** Moves the offset by [dx], [dy] within the range; returns the part that did not fit. */
        internal fun move(dx: Float, dy: Float): FloatArray {
            val nx = (x + dx).coerceIn(0f, maxOf(maxX, 0f))
            val ny = (y + dy).coerceIn(0f, maxOf(maxY, 0f))
            val rest = floatArrayOf(dx - (nx - x), dy - (ny - y))
            x = nx
            y = ny
            return rest
        }

        internal fun read(packed: IntArray, at: Int) {
            port.set(f(packed, at + 1), f(packed, at + 2), f(packed, at + 3), f(packed, at + 4))
            x = f(packed, at + 5)
            y = f(packed, at + 6)
            maxX = f(packed, at + 7)
            maxY = f(packed, at + 8)
            flags = packed[at + 9]
            rev = packed[at + 10]
        }

        /** The offsets when the current gesture began, for the snap direction. */
        internal val start = FloatArray(2)

        internal fun mark() {
            start[0] = x
            start[1] = y
        }

        internal val scrolls: Boolean get() = maxX > 0f || maxY > 0f
    }

    /** A sheet that a vertical drag moves, identified to the engine by id and surface. */
    class Sheet(val id: Int, val surface: Int) {
        var offset = 0f
        /** How far the sheet can travel from open; zero when the engine gives no bound. */
        var extent = 0f
        /** The release velocity handed to the settle call. */
        var velocity = 0f
    }

    /** Part of a move that [by] could not take and handed on to the panel around it, [to]. */
    class Sent(val by: Scroller, val to: Scroller)

    companion object {
        private const val RECORD = 11
        private const val SHEET = 5

        private fun f(packed: IntArray, i: Int) = java.lang.Float.intBitsToFloat(packed[i])

        @JvmStatic
        fun dragSheetNative(sheet: Sheet, offset: Float): Any {
            Native.sheetDrag(sheet.id, sheet.surface, offset, false, 0f)
            return Unit
        }

        @JvmStatic
        fun settleSheetDragNative(sheet: Sheet, offset: Float): Any {
            Native.sheetDrag(sheet.id, sheet.surface, offset, true, sheet.velocity)
            return Unit
        }

        @JvmStatic
        fun isSentByScroller(s: Scroller, sent: Sent): Boolean = sent.by === s

        @JvmStatic
        fun isSentToScroller(s: Scroller, sent: Sent): Boolean = sent.to === s
    }

    private val zooming = Zooming(view, this)
    // The view's own; read when used, since the view makes it after this.
    private val dismissal: Dismissal get() = view.dismissal
    private val config = ViewConfiguration.get(view.context)
    private val slop = config.scaledTouchSlop
    /** Projects where a released pan would coast to, for the snap choice. */
    private val projector = OverScroller(view.context)

    /** The panels of the last frame, by id. */
    private val known = HashMap<Int, Scroller>()
    /** The panels under the current contact, innermost first. */
    private var chain: List<Scroller> = emptyList()
    private var sheet: Sheet? = null
    /** Hand-offs of the current gesture. */
    private val sent = ArrayList<Sent>()

    private var down: MotionEvent? = null
    private var tracker: VelocityTracker? = null
    private var target: Scroller? = null
    private var yielded = false
    private var sheetDragging = false
    /** Whether a module view hosts the contact; sheets then stay put. */
    private var hosting = false
    /** Whether a drag of this gesture moved a panel. */
    private var moved = false
    private var lastY = 0f
    private var sequence = 0

    /** The gesture serial, advanced on every down. */
    var serial = 0
        private set

    /** Whether the last down caught a running fling; the long press is then not armed. */
    var caughtSharedFling = false
        private set

    /** Whether the host scrolling has claimed the current gesture. */
    val dragging: Boolean get() = zooming.owns || sheetDragging

    /** The frame's scroller list: refreshes the panels the engine still has. */
    fun told(packed: IntArray?) {
        if (packed == null || packed.isEmpty()) return
        val count = minOf(packed[0], (packed.size - 1) / RECORD)
        val seen = HashSet<Int>()
        for (k in 0 until count) {
            val at = 1 + k * RECORD
            val s = known.getOrPut(packed[at]) { Scroller(packed[at]) }
            // A panel being dragged or flung keeps its own offsets, which run ahead of the engine's.
            if (!(zooming.owns && s === target) && !zooming.flinging(s)) s.read(packed, at)
            seen.add(s.id)
        }
        val gone = known.values.filter { it.id !in seen && it !== target && !zooming.flinging(it) }
        for (s in gone) {
            known.remove(s.id)
            sent.removeAll { ScrollerDispatch(s, 0).invoke(it) as Boolean }
            sent.removeAll { ScrollerDispatch(s, 1).invoke(it) as Boolean }
        }
    }

    /** The hit result of the gesture [serial]: the panels and sheet under the contact. */
    fun under(serial: Int, hit: IntArray) {
        if (serial != this.serial) return
        val count = hit.getOrElse(1) { 0 }.coerceAtLeast(0)
        val list = ArrayList<Scroller>()
        for (k in 0 until count) {
            val at = 3 + k * RECORD
            if (at + RECORD > hit.size) break
            val s = known.getOrPut(hit[at]) { Scroller(hit[at]) }
            if (!zooming.flinging(s)) s.read(hit, at)
            list.add(s)
        }
        chain = list
        for (s in list) s.mark()
        val at = 3 + count * RECORD
        sheet = if ((hit.getOrElse(0) { 0 } and 0x20) != 0 && at + SHEET <= hit.size) {
            Sheet(hit[at], hit[at + 1]).apply {
                offset = f(hit, at + 2)
                extent = f(hit, at + 3)
            }
        } else null
        // The moves of this gesture are still queued in Contacts, so the policy can be armed
        // again with the panel the engine found, unless the down already caught a fling.
        val pick = list.firstOrNull { it.scrolls }
        val first = down
        if (pick !== target && first != null && !caughtSharedFling && !yielded) {
            target = pick
            zooming.down(first, pick, pick != null && (pick.flags and 1) != 0, pick != null)
        }
    }

    /**
     * A canvas touch. On down it arms the gesture and reports whether it is taken at once (it
     * caught a fling); later it reports whether scrolling consumes the event. [held] keeps a pan
     * that has not begun off this move.
     */
    fun touch(event: MotionEvent, held: Boolean = false): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) return began(event)
        if (yielded) return false
        tracker?.addMovement(event)
        val owned = zooming.owns
        val taken = if (sheetDragging) true else zooming.touch(event, held)
        if (sheetDragging || (!owned && !taken && !held)) sheetMove(event)
        val claimed = taken || sheetDragging
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (claimed) dismissal.moved(event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                ended(event, owned || taken)
                return claimed || owned
            }
        }
        return claimed
    }

    private fun began(event: MotionEvent): Boolean {
        serial++
        yielded = false
        sheetDragging = false
        hosting = false
        moved = false
        sheet = null
        sent.clear()
        down?.recycle()
        down = MotionEvent.obtain(event)
        tracker?.recycle()
        tracker = VelocityTracker.obtain().also { it.addMovement(event) }
        caughtSharedFling = zooming.catches(event.x, event.y)
        chain = known.values.filter { it.port.contains(event.x, event.y) }
            .sortedBy { it.port.width() * it.port.height() }
        for (s in chain) s.mark()
        target = chain.firstOrNull { it.scrolls }
        lastY = event.y
        val t = target
        zooming.down(event, t, t != null && (t.flags and 1) != 0, t != null)
        return zooming.owns
    }

    /** A vertical drag over a sheet that no panel took moves the sheet. */
    private fun sheetMove(event: MotionEvent) {
        val s = sheet ?: return
        if (hosting || event.actionMasked != MotionEvent.ACTION_MOVE || event.pointerCount > 1) return
        val first = down ?: return
        val dy = event.y - first.y
        if (!sheetDragging) {
            if (abs(dy) <= slop || abs(dy) < abs(event.x - first.x)) return
            sheetDragging = true
            took(event.x, event.y, event.getToolType(0))
            lastY = event.y
        }
        s.offset += event.y - lastY
        if (s.extent > 0f) s.offset = s.offset.coerceIn(0f, s.extent)
        lastY = event.y
        val action = SheetScrollAction(s, s.offset, 0)
        tell { action.invoke() }
    }

    private fun ended(event: MotionEvent, panned: Boolean) {
        val velocity = tracker
        var vx = 0f
        var vy = 0f
        if (event.actionMasked == MotionEvent.ACTION_UP && velocity != null) {
            velocity.computeCurrentVelocity(1000, config.scaledMaximumFlingVelocity.toFloat())
            vx = velocity.xVelocity
            vy = velocity.yVelocity
        }
        val s = sheet
        if (sheetDragging && s != null) {
            sheetDragging = false
            s.velocity = vy
            val action = SheetScrollAction(s, s.offset, 1)
            tell { action.invoke() }
        }
        if (panned) {
            dismissal.lifted(vy)
            // The panel dragged, and every panel that took a hand-off of the drag, settle.
            if (moved) {
                val settling = listOfNotNull(target) + sent.map { it.to }
                for (p in settling.distinct()) settle(p, -vx, -vy)
            }
        }
        tracker?.recycle()
        tracker = null
        down?.recycle()
        down = null
        target = null
    }

    /**
     * Asks the engine for the snap ranges around where the released panel comes to rest, and
     * points it at the chosen rest position on each axis that can move.
     */
    private fun settle(s: Scroller, vx: Float, vy: Float) {
        for (axis in 0..1) {
            val horizontal = axis == 0
            if ((if (horizontal) s.maxX else s.maxY) <= 0f) continue
            val v = if (horizontal) vx else vy
            val current = s.at(horizontal)
            val start = s.start[axis]
            projector.fling(0, 0, if (horizontal) v.toInt() else 0, if (horizontal) 0 else v.toInt(),
                Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
            val projected = current + (if (horizontal) projector.finalX else projector.finalY)
            projector.forceFinished(true)
            val extent = if (horizontal) s.port.width() else s.port.height()
            val direction = if (v > 0f) 1 else if (v < 0f) -1 else 0
            val snapped: (IntArray) -> Unit = { spans ->
                s.snaps[axis] = FloatArray(0)
                s.stops[axis] = BooleanArray(0)
                ScrollingKt.mergeSnaps(s, axis, spans)
                val rest = ScrollingKt.snapRest(s.snaps[axis], s.stops[axis], projected, current,
                    start, direction, false, extent)
                if (rest != null) tell { Native.snapTarget(s.id, horizontal, rest, v) }
            }
            val owner = view.owner
            if (owner != null) {
                owner.snapsAround(s.id, horizontal, projected, v, snapped)
            } else {
                snapped(Native.snapsAround(s.id, horizontal, projected, v))
            }
        }
    }

    /** Scrolling gives the rest of the gesture up to a hosted native view. */
    fun yieldToHosted() {
        if (yielded) return
        yielded = true
        sheetDragging = false
        target = null
        zooming.stopped()
        dismissal.lifted(0f)
    }

    /** A module drag began in a hosted view; a fling still coasting stops. */
    fun hosted() {
        zooming.halt()
        caughtSharedFling = false
        hosting = true
    }

    /**
     * A mouse wheel or trackpad scroll (ACTION_SCROLL): with Ctrl it zooms at the pointer;
     * otherwise it moves the innermost panel under the pointer, or the page when there is none.
     */
    fun wheel(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_SCROLL) return false
        val x = event.x
        val y = event.y
        val v = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val h = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        if ((event.metaState and KeyEvent.META_CTRL_ON) != 0) {
            tell { Native.zoomWheel(x, y, v) }
            return true
        }
        val dx = h * config.scaledHorizontalScrollFactor
        val dy = -v * config.scaledVerticalScrollFactor
        zooming.halt()
        val around = known.values.filter { it.port.contains(x, y) }
            .sortedBy { it.port.width() * it.port.height() }
        val s = around.firstOrNull { it.scrolls }
        if (s != null) {
            // Outside a touch gesture the panels under the pointer take the hand-offs.
            if (down == null) chain = around
            pan(s, dx, dy)
        } else {
            val seq = ++sequence
            view.owner?.scroll(dy, seq) ?: Native.scroll(dy)
        }
        view.timerReport()
        return true
    }

    override fun pan(scroller: Scrolling.Scroller, dx: Float, dy: Float) {
        var from = scroller
        var rest = floatArrayOf(dx, dy)
        var i = chain.indexOf(scroller)
        while (true) {
            val mx = rest[0]
            val my = rest[1]
            val before = from.at(true) to from.at(false)
            rest = from.move(mx, my)
            val movedX = from.at(true) - before.first
            val movedY = from.at(false) - before.second
            if (movedX != 0f || movedY != 0f) {
                if (from === target && !zooming.flinging(from)) moved = true
                send(from, movedX, movedY)
            }
            if (rest[0] == 0f && rest[1] == 0f) return
            // The part that did not fit goes to the next panel out, if any.
            i = if (i >= 0) i + 1 else chain.size
            val to = chain.getOrNull(i) ?: return
            if (sent.none { it.by === from && it.to === to }) sent.add(Sent(from, to))
            from = to
        }
    }

    private fun send(s: Scroller, dx: Float, dy: Float) {
        val seq = ++sequence
        val owner = view.owner
        if (owner != null) {
            owner.scrolled(s.id, dx, dy, s.rev, seq)
        } else {
            Native.scrolled(s.id, dx, dy, s.rev)
        }
    }

    override fun tell(action: () -> Unit) {
        view.owner?.tell(action) ?: action()
    }

    override fun took(x: Float, y: Float, tool: Int) {
        view.contacts.scrollClaimed(x, y, tool)
        val t = target ?: return
        dismissal.began((t.flags shr 1) and 3)
    }
}
