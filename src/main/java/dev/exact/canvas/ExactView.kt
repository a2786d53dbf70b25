/*
 * The canvas view and the reader of the owner's frames. published drains the owner's queue of
 * Pubs on the main thread; each Pub's op words are read in order: Structure first (or, for a
 * move Pub, updateRows), then the layer, slot and font definitions, then the rows (groups) whose
 * signature changed are recorded again with RowDrawings, then the shared-element block and
 * records, and last the token is handed to Presents. The next pass draws the root node, then the
 * shared-element flights over it, then the text selection. Animated layers are sampled on each
 * vsync while they report themselves live. The view also owns the input parts (Contacts, Fingers,
 * Keys, TextSelection, Dismissal) and routes touches and keys to them.
 *
 * Op words beyond S3's draw table, as the reader takes them:
 * - 22 (first word of a move Pub): 22, n, then n × (row id, x bits, y bits), new row placements;
 * - 24: layer definition, +1 layer id, +2 n, then n words for Layers.set (17-word header, ops);
 * - 25: slot drawing, +1 slot, +2 n, then n op words;
 * - 30: layer tracks, +1 layer id, +2 n, then n words for Layers.tracks;
 * - 31: layer placement, +1 layer id, +2 n, then flat, row and, when n is 6, left, top, right,
 *   bottom;
 * - 32: +1 layer id freed; 33: animation clock, +1 low, +2 high;
 * - 41: a font record, kept by its id at +1;
 * - 50: the shared-element block, 51: one shared-element record.
 * Groups (20 ... 21) are rows: their contents draw only through ops 17 and 55.
 */
package dev.exact.canvas

import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.RenderNode
import android.graphics.fonts.Font
import android.os.Build
import android.os.SystemClock
import android.view.Choreographer
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import java.nio.ByteOrder
import java.nio.IntBuffer
import unnamed.Recorder
import unnamed.ResultCallback

class ExactView(private val activity: ExactActivity, owner: Owner?) : View(activity) {
    /** The engine's thread; null when the engine runs on the main thread. */
    var owner: Owner? = owner
        set(value) {
            field = value
            hook(value)
        }

    /** The layer of native views the engine places; set by the activity with the Root. */
    var natives: Natives? = null

    /** The text fields overlay; set by the activity with the Root. */
    internal var fields: Fields? = null
        set(value) {
            field?.leaving()
            field = value
            value?.adopted(this)
        }

    /** True once the engine booted; held contacts are then drained. */
    var started = false
        set(value) {
            val was = field
            field = value
            if (value && !was) contacts.started()
        }

    /** How long a non-move finger waits for the owner's answer, in ms. */
    var releaseWait: Long = Exact.KEY_WAIT_MS

    /** Where the painted native and field nodes are, for their placements. */
    val nativeOrigins = PaintedOrigins()

    internal val scrolling = Scrolling(this)
    internal val contacts = Contacts(this, scrolling)
    val fingers = Fingers(this)
    internal val keys = Keys(this)
    internal val textSelection = TextSelection(this)
    val dismissal = Dismissal(this)

    /** Whether a contact is down on the view. */
    internal var touchDown = false
        private set

    // ── the frame parts ────────────────────────────────────────────────────────
    private val structure = Structure()
    private val fonts = HashMap<Int, Font>()
    private val rowNodes = HashMap<Int, RenderNode>()
    private val rowX = HashMap<Int, Float>()
    private val rowY = HashMap<Int, Float>()
    // Bitmaps made for pictures, by id, when the owner did not make them.
    private val pictures = HashMap<Int, Bitmap>()
    private val rowDrawings = RowDrawings { player }
    // Ids drawn as rows (ops 17 and 55) in the current frame; their groups draw only there.
    private val rowRefs = HashSet<Int>()
    private val skipped = RenderNode("exact row group")
    private val player: Player = Player(PictureReaderFirst(this), { fonts[it] }, ::layerNode, { rowNodes[it] }, rowDrawings, ::groupNode, { natives?.contents(it) }, ::paintField, element = { shared.node(it) })
        .apply { origins = nativeOrigins }
    private val again: Player = Player(PictureReaderSecond(this), { fonts[it] }, ::layerNode, { rowNodes[it] }, rowDrawings, ::groupNode, field = ::paintField, element = { shared.node(it) })
    val layers = Layers(Recorder { node, ops, ox, oy, memo, scale ->
        val canvas = node.beginRecording()
        try {
            player.replay(canvas, IntBuffer.wrap(ops), 0, ops.size, ox, oy, memo, scale, node = node)
        } finally {
            node.endRecording()
        }
    }, { fonts[it] })
    val slots = Slots(again) { id -> owner?.made?.containsKey(id) == true || pictures.containsKey(id) }
    val shared = SharedElements(player, { id -> owner?.made?.get(id) ?: pictures[id] }, layers::mapShared, layers::sharedOpacity, ::groupMap)
    val bounds = Bounds().apply { row = ResultCallback { rowNodes[it] } }
    private val presents = Presents(this, { owner?.queue?.isNotEmpty() == true }) { token, time -> owner?.presented(token, time) }

    // The last full frame's words; move Pubs patch its row placements in place.
    private var current: IntBuffer? = null
    private val root = RenderNode("exact root")
    private var rootDirty = false
    private var lastPublication = 0L
    private var presentedAt = 0L
    private var sampling = false
    private val visibleMatrix = Matrix()
    private val visibleClip = RectF()
    private val measured = RectF()

    private val vsync = Choreographer.FrameCallback { now ->
        sampling = false
        val live = layers.sample(now)
        if (live || layers.startsAfter(now)) schedule()
        invalidate()
    }

    init {
        layers.origins = nativeOrigins
        layers.rowShows = object : Layers.RowShows {
            override fun shows(row: Int): Boolean = rowNodes.containsKey(row)
        }
        slots.changed = { invalidate() }
        root.setPosition(0, 0, 16384, 16384)
        root.setClipToBounds(false)
        Exact.answered = { publish() }
        Exact.turned = { turned() }
        hook(owner)
    }

    private fun hook(owner: Owner?) {
        owner ?: return
        owner.published = { publish() }
        if (isAttachedToWindow) owner.timerReader(this)
    }

    private fun schedule() {
        if (sampling) return
        sampling = true
        Choreographer.getInstance().postFrameCallback(vsync)
    }

    // ── frames ─────────────────────────────────────────────────────────────────

    /** Drains the owner's Pubs. */
    fun publish() {
        val queue = owner?.queue ?: return
        var any = false
        while (true) {
            val pub = queue.poll() ?: break
            ingest(pub)
            any = true
        }
        if (any) {
            textSelection.refresh()
            invalidate()
        }
    }

    /**
     * Pulls a frame straight from the engine when there is no owner, with what Owner.produce reads
     * beside it: the scrollers, fields, bars and, while accessibility is on, the tree. Side data
     * without a frame still comes as a move with no ops.
     */
    fun pump() {
        if (owner != null) {
            publish()
            return
        }
        val buffer = Native.frame(touchDown)
        val presentToken = Native.presentToken()
        val scrollers = Native.scrollers()
        val fields = Native.fields()
        val bars = Native.bars()
        val access = if (accessible) Native.access(accessAgain).also { accessAgain = false } else null
        Formas.INSTANCE.turned()
        if (buffer == null) {
            if (scrollers == null && fields == null && bars == null && access == null) return
            ingest(Owner.Pub(0L, null, true, 0, 0, scrollers, fields, bars, access))
        } else {
            val words = IntArray(buffer.capacity() / 4)
            buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(words)
            val ops = IntBuffer.wrap(words)
            ingest(Owner.Pub(0L, ops, words.isNotEmpty() && words[0] == 22, 0, 0, scrollers, fields, bars, access, presentToken))
        }
        textSelection.refresh()
        invalidate()
    }

    // With no owner the view keeps the accessibility state that Owner.access keeps: while on, each
    // pump reads the tree, the first time whole.
    private var accessible = false
    private var accessAgain = false

    /** Turns reading the accessibility tree on or off when there is no owner, as Owner.access does. */
    fun access(on: Boolean) {
        if (on) {
            accessible = true
            accessAgain = true
            if (started) pump()
        } else if (accessible) {
            accessible = false
            Native.accessOff()
        }
    }

    /** After a direct native call with no owner: the engine may have a frame. */
    fun turned() {
        pump()
    }

    private fun ingest(pub: Owner.Pub) {
        lastPublication = pub.publication
        pub.fields?.let { fields?.told(it) }
        scrolling.told(pub.scrollers)
        // The node array of the accessibility tree, sent while accessibility is on.
        pub.access?.takeIf { it.isNotEmpty() }?.let { activity.access.told(Access.Told(it)) }
        val ops = pub.ops
        if (ops != null) {
            if (pub.move) move(ops) else read(ops)
        }
        presents.ingested(pub.picture)
    }

    // Row placements only: patch the op 17 and 55 words of the last frame and the structure.
    private fun move(ops: IntBuffer) {
        val frame = current ?: return
        val n = if (ops.limit() > 1) ops.get(1) else 0
        for (k in 0 until n) {
            val at = 2 + k * 3
            if (at + 2 >= ops.limit()) break
            val id = ops.get(at)
            val x = Float.fromBits(ops.get(at + 1))
            val y = Float.fromBits(ops.get(at + 2))
            shared.placeRow(id, x - (rowX[id] ?: x), y - (rowY[id] ?: y))
            rowX[id] = x
            rowY[id] = y
        }
        var i = 0
        while (i < frame.limit()) {
            val op = frame.get(i)
            val id = if (op == 17 || op == 55) frame.get(i + 1) else 0
            if (op == 17 && rowX.containsKey(id)) {
                frame.put(i + 2, rowX[id]!!.toRawBits())
                frame.put(i + 3, rowY[id]!!.toRawBits())
            } else if (op == 55 && rowX.containsKey(id)) {
                frame.put(i + 6, rowX[id]!!.toRawBits())
                frame.put(i + 7, rowY[id]!!.toRawBits())
            }
            i = structure.end(frame, i)
        }
        if (structure.updateRows(::rowWord)) rootDirty = true
        for (group in structure.changedGroups) recordRow(frame, group)
        rootDirty = true
        fields?.place()
    }

    private fun rowWord(row: Int): Int = (rowY[row] ?: 0f).toRawBits()

    // A full frame.
    private fun read(ops: IntBuffer) {
        // Row positions first, so the structure carries them in its signatures.
        rowRefs.clear()
        var i = 0
        while (i < ops.limit()) {
            val op = ops.get(i)
            if (op == 17 || op == 55) rowRefs.add(ops.get(i + 1))
            when (op) {
                17 -> { rowX[ops.get(i + 1)] = Float.fromBits(ops.get(i + 2)); rowY[ops.get(i + 1)] = Float.fromBits(ops.get(i + 3)) }
                55 -> { rowX[ops.get(i + 1)] = Float.fromBits(ops.get(i + 6)); rowY[ops.get(i + 1)] = Float.fromBits(ops.get(i + 7)) }
            }
            i = structure.end(ops, i)
        }
        val before = HashMap(structure.groupSigs)
        structure.read(ops, floatAt = ::rowWord)
        current = ops
        // The frame's native elements: its web frames are shown, updated or dropped.
        natives?.told(ops)
        // Slots held by the frame (owner 0) are held again only if this frame still draws them.
        slots.again(0) { ingestRange(ops, 0, ops.limit()) }
        val used = HashSet<Int>()
        named(ops, 0, ops.limit(), used)
        // Inner groups first, so an outer group's recording draws their nodes.
        for (group in structure.groups.asReversed()) {
            val id = group[0]
            val sig = structure.groupSigs[id]
            val old = before[id]
            if (old == null || sig == null || !old.contentEquals(sig) || !rowNodes.containsKey(id)) recordRow(ops, id)
        }
        // Rows gone from the frame are dropped.
        rowNodes.keys.retainAll(structure.groupSigs.keys)
        i = 0
        while (i < ops.limit()) {
            if (ops.get(i) == 50) {
                val block = ops.duplicate()
                block.position(i)
                shared.begin(block.slice())
            }
            i = structure.end(ops, i)
        }
        i = 0
        while (i < ops.limit()) {
            if (ops.get(i) == 51) shared.define(ops, i) { start, end -> ingestRange(ops, start, end); named(ops, start, end, used) }
            i = structure.end(ops, i)
        }
        shared.finish()
        // The view's own pictures that this frame no longer names are freed, unless a flight still
        // shows one (releaseImages frees it then); one the owner has made since replaces the view's.
        for (id in pictures.keys.toList()) {
            if (owner?.made?.containsKey(id) == true) {
                pictures.remove(id)
                slots.redraw(id)
            } else if (id !in used && !shared.holdImage(id)) freePicture(id)
        }
        rootDirty = true
        fields?.place()
    }

    private fun recordRow(ops: IntBuffer, id: Int) {
        val range = structure.groupRange(ops, id) ?: return
        val node = rowNodes.getOrPut(id) { RenderNode("exact row").apply { setClipToBounds(false) } }
        // The node spans its content from the origin, or the largest node where it can't be
        // measured.
        if (bounds.measure(ops, range[0], range[1], measured) && !measured.isEmpty) {
            node.setPosition(0, 0, kotlin.math.ceil(measured.right).toInt().coerceAtLeast(1), kotlin.math.ceil(measured.bottom).toInt().coerceAtLeast(1))
        } else {
            node.setPosition(0, 0, 16384, 16384)
        }
        rowDrawings.record(node, ops, range[0], range[1], player)
    }

    /** Reads the definitions in [start, end): fonts, layers, slots, tracks and placements. */
    fun ingestRange(buffer: IntBuffer, start: Int, end: Int) {
        var i = start
        while (i < end) {
            val op = buffer.get(i)
            val next = structure.end(buffer, i)
            when (op) {
                41 -> StructureKt.fontAt(buffer, i)?.let { fonts[buffer.get(i + 1)] = it }
                24 -> layers.set(buffer.get(i + 1), buffer, i + 3, buffer.get(i + 2))
                25 -> {
                    val slot = buffer.get(i + 1)
                    slots.own(0, slot)
                    slots.set(slot, buffer, i + 3, i + 3 + buffer.get(i + 2), player)
                }
                30 -> layers.tracks(buffer.get(i + 1), buffer, i + 3, buffer.get(i + 2))
                31 -> {
                    val id = buffer.get(i + 1)
                    val n = buffer.get(i + 2)
                    if (n >= 2) {
                        layers.flat(id, buffer.get(i + 3) != 0)
                        layers.inRow(id, buffer.get(i + 4))
                    }
                    layers.place(id, if (n >= 6) android.graphics.Rect(buffer.get(i + 5), buffer.get(i + 6), buffer.get(i + 7), buffer.get(i + 8)) else null)
                }
                32 -> layers.free(buffer.get(i + 1))
                33 -> layers.clock(buffer.get(i + 1), buffer.get(i + 2))
            }
            i = next
        }
        if (layers.playing()) schedule()
    }

    // Adds the pictures that ops 8 and 14 name in [start, end), in layer and slot drawings too.
    private fun named(buffer: IntBuffer, start: Int, end: Int, out: MutableSet<Int>) {
        var i = start
        while (i < end) {
            val next = structure.end(buffer, i)
            when (buffer.get(i)) {
                8, 14 -> out.add(buffer.get(i + 1))
                24 -> named(buffer, i + 3 + Layers.HEADER_WORDS, next, out)
                25 -> named(buffer, i + 3, next, out)
            }
            i = next
        }
    }

    private fun freePicture(id: Int) {
        slots.pictureFreed(id)
        pictures.remove(id)
    }

    private fun groupNode(id: Int): RenderNode? = if (id in rowRefs) skipped else rowNodes[id]

    private fun layerNode(id: Int): RenderNode? = if (id < 0) slots.node(-1 - id) else layers.drawn(id)

    private fun paintField(canvas: Canvas, id: Int) {
        fields?.paint(canvas, id)
    }

    private fun groupMap(group: Int, rect: RectF) {
        rect.offset(groupOffsetX(group), groupOffsetY(group))
    }

    /** The bitmap of a picture, made here when the owner did not make it. */
    fun picture(id: Int, width: Int, height: Int): Bitmap =
        owner?.made?.get(id) ?: pictures.getOrPut(id) {
            makePicture(id, width, height, Build.VERSION.SDK_INT >= 28)
        }

    // ── drawing ────────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        val frame = current
        if (frame != null) {
            nativeOrigins.begin()
            // Slot nodes whose display lists were dropped are recorded again before they draw.
            slots.refill(0)
            if (canvas.isHardwareAccelerated) {
                if (rootDirty || !root.hasDisplayList()) {
                    rootDirty = false
                    val recording = root.beginRecording()
                    try {
                        player.replay(recording, frame, 0, frame.limit(), node = root)
                    } finally {
                        root.endRecording()
                    }
                }
                canvas.drawRenderNode(root)
            } else {
                player.replay(canvas, frame, 0, frame.limit())
            }
            // Flights draw render nodes, which a software canvas cannot.
            if (canvas.isHardwareAccelerated) shared.draw(canvas)
            nativeOrigins.end()
            // The web frames follow where their nodes were painted.
            natives?.placeFrames(nativeOrigins)
        }
        textSelection.draw(canvas)
        // The native views follow where this pass painted their nodes.
        natives?.painted(nativeOrigins)
        presents.drew()
        layers.flush { id -> slots.gone(id) }
        shared.releaseImages(::freePicture)
        presentedAt = System.nanoTime()
    }

    /** Reports this view's timing to the owner. */
    fun timerReport() {
        owner?.timerReport(this, scrolling.dragging, layers.playing(), System.nanoTime(), presentedAt, lastPublication)
    }

    // ── groups, for fields and shared elements ─────────────────────────────────

    fun groupOffsetX(group: Int): Float = rowX[group] ?: 0f

    fun groupOffsetY(group: Int): Float = rowY[group] ?: 0f

    fun hasParentGroup(group: Int): Boolean = structure.groupParents.containsKey(group)

    /** The visible part of a w × h node, in view coordinates; false when it is not painted. */
    fun fieldVisible(node: RenderNode, w: Int, h: Int, out: RectF): Boolean {
        if (!nativeOrigins.transform(node, visibleMatrix, visibleClip)) return false
        out.set(0f, 0f, w.toFloat(), h.toFloat())
        visibleMatrix.mapRect(out)
        if (!out.intersect(visibleClip)) out.setEmpty()
        return true
    }

    // ── input ──────────────────────────────────────────────────────────────────

    /** Hit test at x, y; the answer comes on the main thread. */
    fun ask(x: Float, y: Float, callback: (IntArray) -> Unit) {
        val owner = owner
        if (owner != null) owner.under(x, y, callback) else callback(Native.under(x, y))
    }

    /** Sends the primary contact to the engine. */
    fun forward(action: Int, x: Float, y: Float, tool: Int, wait: Long, time: Long, event: MotionEvent? = null) {
        val owner = owner
        if (owner != null) {
            if (owner.touch(action, x, y, tool, wait, time, event)) publish()
            return
        }
        event?.let { FingersKt.forwardHistory(it, tool) }
        Native.touch(action, x, y, tool, time)
        if (started) pump()
    }

    fun hold(event: MotionEvent?) = contacts.hold(event)

    /**
     * The KEYBOARD request: [mask] is the canvas's text mode (Keys.show) and [extra] the field the
     * engine puts focus in, 0 for none. A named field takes focus, with the keyboard unless [mask]
     * is 0, and the canvas's edit ends leaving the keyboard to it; naming none takes focus from the
     * fields, hiding the keyboard only when the canvas does not edit either.
     */
    fun keyboard(mask: Int, extra: Int) {
        if (extra != 0) {
            keys.show(0, false)
            fields?.focus(extra, mask != 0)
            return
        }
        fields?.blur(mask == 0)
        keys.show(mask)
    }

    // An agent finger driving a module view matches the events dispatched here.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        contacts.dispatch(event) { super.dispatchTouchEvent(event) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> touchDown = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchDown = false
        }
        if (textSelection.touch(event)) return true
        return contacts.touch(event)
    }

    override fun onCheckIsTextEditor(): Boolean = keys.editing()

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? = keys.connection(outAttrs)

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = pad(event) || keys.down(event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = pad(event) || keys.up(event) || super.onKeyUp(keyCode, event)

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean =
        keys.multiple(event) || super.onKeyMultiple(keyCode, repeatCount, event)

    /** Gamepad sticks go to the pads; a mouse wheel or trackpad scroll goes to the host scrolling. */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && pad(event)) return true
        if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) && scrolling.wheel(event)) return true
        return super.onGenericMotionEvent(event)
    }

    /** While the engine asks for pad input, a gamepad's buttons and sticks become its readings. */
    private fun pad(event: InputEvent): Boolean {
        if (!activity.requests.padInput) return false
        return Pads.attach(context).read(event) { id, values -> Exact.pad(id, true, values, event.eventTime) }
    }

    init {
        // While pad input is asked for, a pad that goes reaches the engine as disconnected.
        Pads.removed = { id -> if (activity.requests.padInput) Exact.pad(id, false, FloatArray(21), SystemClock.uptimeMillis()) }
    }

    // ── window ─────────────────────────────────────────────────────────────────

    // The system palette, sent again when the theme or the contrast changes.
    private var uiMode = resources.configuration.uiMode
    // A UiModeManager.ContrastChangeListener (API 34) while attached.
    private var contrast: Any? = null

    private fun colors() {
        val colors = Palette.INSTANCE.read(context)
        owner?.colors(colors) ?: Native.colors(colors)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.uiMode != uiMode) {
            uiMode = newConfig.uiMode
            colors()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        presents.attach()
        // Frame metrics of the window reach the engine through the owner.
        owner?.windowFrames?.attach(activity.window)
        if (Build.VERSION.SDK_INT >= 34) {
            val listener = UiModeManager.ContrastChangeListener { colors() }
            contrast = listener
            context.getSystemService(UiModeManager::class.java)?.addContrastChangeListener(context.mainExecutor, listener)
        }
        HostFacts.attached(this)
        owner?.timerReader(this)
        contacts.resume()
        if (layers.playing()) schedule()
    }

    override fun onDetachedFromWindow() {
        presents.detach()
        owner?.windowFrames?.detach(activity.window)
        if (Build.VERSION.SDK_INT >= 34) {
            (contrast as? UiModeManager.ContrastChangeListener)?.let {
                context.getSystemService(UiModeManager::class.java)?.removeContrastChangeListener(it)
            }
            contrast = null
        }
        HostFacts.detached(this)
        contacts.stop()
        Choreographer.getInstance().removeFrameCallback(vsync)
        sampling = false
        super.onDetachedFromWindow()
    }

    companion object {
        /** The shared-element content range of a Pub's ops. */
        @JvmStatic
        fun ingestRange(view: ExactView, buffer: IntBuffer, start: Int, end: Int): Any {
            view.ingestRange(buffer, start, end)
            return Unit
        }
    }
}
