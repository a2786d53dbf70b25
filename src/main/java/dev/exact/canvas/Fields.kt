/*
 * Keeps one native EditText-based field for each entry of a packed int list sent by the canvas,
 * places each field over the canvas, and records its drawing into a RenderNode that the canvas
 * paints in place of the normal view draw pass. Data comes in through told, which creates,
 * restyles, resizes, positions and updates fields, and releases any field missing from the list.
 * Edits, selection, composition, focus, scroll and editor actions go back out through the Exact
 * calls, batched by later and flush. A touch reaches a field only after the canvas decides: touch
 * holds copies of the gesture, and under either replays them to the field or relays them to the
 * canvas fingers. The shared quiet flag marks changes this class makes itself, and the edits and
 * answered counters keep host text from overwriting typing the host has not seen yet.
 */
package dev.exact.canvas

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.RenderNode
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.system.Os
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.ArrowKeyMovementMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.TypedValue
import android.view.Choreographer
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.roundToInt

/** Holds, positions, and paints text fields for one surface. */
internal class Fields(context: Context) : FrameLayout(context) {
    /**
     * State of the touch on a field. NONE ignores the touch. HOLDING keeps
     * copies of its events until the canvas answers. OWNED forwards the rest
     * of the gesture to the field.
     */
    private var state = NONE
    /**
     * Field under the current held or owned gesture; null when state is NONE.
     */
    private var target: Field? = null

    /**
     * Clipping container for one field: its layout size and translation cover only the visible
     * part of the field, and it draws nothing itself.
     */
    class Port(context: Context) : FrameLayout(context) {
        init {
            setClipChildren(false)
            setWillNotDraw(true)
        }

        override fun dispatchDraw(canvas: Canvas) {
            // Fields paint through their recorded nodes, not the ordinary draw pass.
        }
    }

    /**
     * Per-field state. x, y, w and h are the told frame; atX and atY are the pixel-snapped origin
     * after group offsets. edited, moved and composing are reports waiting for flush, look holds
     * the last styling block so unchanged styling is skipped, and tinted caches the caret and
     * accent pair last applied.
     */
    class Field(
        val id: Int,
        val port: Port,
        val text: FieldText,
        val node: RenderNode,
    ) {
        /**
         * The host changes this to mean a new field under the same id; told then calls renew,
         * which resets the local counters and text.
         */
        var generation = 0
        var flags = 0
        var group = 0
        var x = 0f
        var y = 0f
        var w = 0
        var h = 0
        var atX = 0f
        var atY = 0f
        var clipX = 0f
        var clipY = 0f
        /**
         * A clip width below zero means no clip; both at and position test for it.
         */
        var clipW = -1f
        var clipH = -1f
        var multiline = false
        var action = 0
        var rawInputType = 0
        var readonly = false
        var noKeyboard = false
        var caret = 0
        var accent = 0
        var tinted = 0L
        var look: IntArray? = null
        var dirty = true
        /**
         * Counts user edits since make or renew; told compares it with the count the host echoes
         * back.
         */
        var edits = 0
        /**
         * Last edit count the host is known to have seen; while composing it stays behind edits,
         * and replace then keeps the composition mapping.
         */
        var answered = 0
        var edited = false
        var moved = false
        /**
         * Serial of the last selection request from the look block; only a new serial applies the
         * requested selection.
         */
        var select = 0
        var composing = false
    }

    /**
     * Fields by id; byView maps each FieldText back to its field for invalidation lookups.
     */
    private val fields = HashMap<Int, Field>()
    private val byView = HashMap<View, Field>()
    /**
     * Scratch rect that fieldVisible fills, reused by every position call.
     */
    private val fieldVis = RectF()
    private val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    /**
     * True while this class changes a field itself; the text watcher, the selection callback and
     * the focus listener skip their reports while it is set.
     */
    private var quiet = false
    private var focused: Field? = null
    /**
     * Id of a field asked to focus before it existed or before it could take focus; told retries
     * it after every update, and 0 means no request.
     */
    private var wanted = 0
    private var wantedKeyboard = true
    /**
     * Set by leaving and cleared by adopted; while set, focus changes are not reported.
     */
    private var away = false
    /**
     * Incremented on each down that lands on a field; under only settles the gesture that carries
     * this value.
     */
    var serial = 0
        private set
    /** The last disallow-intercept request; cleared when a field takes a new touch. */
    var keeps = false
        private set
    /**
     * True while a frame callback is pending, so invalidations in the same frame share one
     * callback.
     */
    private var scheduled = false
    /**
     * True while a flush is posted, so many edits in one pass share one flush.
     */
    private var flushing = false
    /**
     * Cached snapshot map; make and release set it to null so the next snapshot sees the new set
     * of nodes.
     */
    private var nodes: Map<Int, RenderNode>? = null

    /** The canvas view that hosts these fields. */
    var view: ExactView? = null

    /** Called after dirty fields were recorded again on a frame callback. */
    var frame: (() -> Unit) = {}

    /** Logs field traffic when EXACT_LOG_FIELDS is 1. */
    private val log = Os.getenv("EXACT_LOG_FIELDS") == "1"
    /**
     * Copies obtained with MotionEvent.obtain; each one is recycled after it is replayed, relayed
     * or dropped.
     */
    private val held = ArrayList<MotionEvent>()

    init {
        setClipChildren(false)
        setWillNotDraw(true)
    }

    /**
     * While on, child views can't take focus, and any focused field gives up focus and hides the
     * keyboard; off lets children take focus again.
     */
    fun covered(on: Boolean) {
        descendantFocusability = if (on) FOCUS_BLOCK_DESCENDANTS else FOCUS_AFTER_DESCENDANTS
        if (on) blur()
    }

    /**
     * Marks every field dirty so its node is recorded again for the new host view, and tells the
     * view whether fields exist.
     */
    fun adopted(view: ExactView) {
        this.view = view
        away = false
        view.nativeOrigins.tracksFields = fields.isNotEmpty()
        for (field in fields.values) field.dirty = true
    }

    fun leaving() {
        away = true
    }

    /**
     * Any invalidation inside a field's FieldText marks that field dirty and schedules at most one
     * frame callback. The callback records dirty fields again and calls frame only when at least
     * one was recorded. Invalidations from views not in byView, such as a Port, are ignored.
     */
    override fun onDescendantInvalidated(child: View, target: View) {
        val field = byView[target] ?: return
        field.dirty = true
        if (!scheduled) {
            scheduled = true
            Choreographer.getInstance().postFrameCallback {
                scheduled = false
                if (refresh()) frame()
            }
        }
    }

    /**
     * Builds the id-to-node map once and reuses it until make or release clears nodes.
     */
    fun snapshot(): Map<Int, RenderNode> =
        nodes ?: fields.mapValues { it.value.node }.also { nodes = it }

    /** Repositions the fields that belong to a group. */
    fun place() {
        // Only grouped fields move here, since their offsets come from the view's group offsets.
        for (field in fields.values) if (field.group != 0) position(field)
    }

    /** Finds the placed, non-inert field under this point, honoring its clip. */
    private fun at(px: Float, py: Float): Field? = fields.values.firstOrNull {
        // PLACED must be set and INERT clear. The point must fall inside the snapped frame and,
        // when clipW is not negative, inside the clip too. Example: a frame at 10,10 of size
        // 100x20 with clip 0,0,50,100 takes a touch at 40,15 but not one at 80,15.
        it.flags and (PLACED or INERT) == PLACED &&
            px >= it.atX && py >= it.atY &&
            px < it.atX + it.w && py < it.atY + it.h &&
            (it.clipW < 0f ||
                (px >= it.clipX && py >= it.clipY &&
                    px < it.clipX + it.clipW &&
                    py < it.clipY + it.clipH))
    }

    /**
     * Records the last request before passing it on, so the canvas can read keeps.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        keeps = disallowIntercept
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    /** Holds a touch that lands on a field until [under] decides who owns it. */
    fun touch(event: MotionEvent): Boolean {
        // A new down always discards whatever was held or owned before. When the down misses every
        // field, false is returned and the gesture stays with the canvas.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            drop()
            val field = at(event.x, event.y) ?: return false
            // serial names this gesture; the canvas must pass it back to under.
            serial++
            keeps = false
            target = field
            state = HOLDING
            // The caller may recycle its event, so a copy is held.
            held.add(MotionEvent.obtain(event))
            return true
        }
        // Later events are copied while the gesture is undecided, forwarded while it is owned, and
        // refused when no field took the down.
        when (state) {
            HOLDING -> held.add(MotionEvent.obtain(event))
            OWNED -> {
                send(event)
                // Up or cancel ends ownership, so the next gesture starts from NONE.
                if (event.actionMasked == MotionEvent.ACTION_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL
                ) {
                    state = NONE
                    target = null
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * Settles the held touch of [gesture]. Returns true when [field] takes it;
     * otherwise the held events go to the canvas fingers. Once [handoff]
     * answers true, the remaining held events are dropped.
     */
    fun under(
        gesture: Int,
        field: Int,
        handoff: () -> Boolean = { false },
    ): Boolean {
        // An answer for an older gesture, or one that comes after the touch was dropped or already
        // settled, changes nothing.
        if (gesture != serial || state != HOLDING) return false
        val owned = target
        // Copying the list and clearing held first puts every held event in this loop's hands, and
        // each is recycled here once.
        val events = ArrayList(held)
        held.clear()
        // The field must still be the same object registered under that id; a released or replaced
        // field does not get the gesture.
        val mine = owned != null && owned.id == field && fields[field] === owned
        if (mine) {
            state = OWNED
            // Reports input kind 1 for this field before its events are replayed.
            Exact.fieldInput(owned!!.id, owned.generation, 1)
        } else {
            state = NONE
            target = null
        }
        var handing = false
        for ((index, event) in events.withIndex()) {
            // handoff is asked only from the second event on, and no longer once it has answered
            // true, so the down itself is always delivered. Example: with down, move, move held
            // and handoff true at the first move, only the down is delivered and both moves are
            // recycled.
            handing = handing || (index > 0 && handoff())
            if (handing) {
                event.recycle()
                continue
            }
            if (mine) {
                send(event)
                if (event.actionMasked == MotionEvent.ACTION_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL
                ) {
                    state = NONE
                    target = null
                }
            } else {
                // Not a field gesture: hand the event to the canvas.
                view?.fingers?.relay(event)
            }
            // Recycled on every path: replayed, relayed or skipped copies all end here.
            event.recycle()
        }
        return mine
    }

    /** Fields paint through their recorded nodes, not the normal draw pass. */
    override fun dispatchDraw(canvas: Canvas) = Unit

    /** Records the field again if it is dirty or has no display list. */
    fun drawn(id: Int) {
        val field = fields[id] ?: return
        // A clean field whose node still has a display list is reused as it is.
        if (!field.dirty && field.node.hasDisplayList()) return
        record(field)
    }

    fun node(id: Int): RenderNode? = fields[id]?.node

    /**
     * Paints field [id] at its told place on the canvas that draws the frame (op 23): its recorded
     * node on a hardware canvas, its text drawn directly on a software one. An unplaced field
     * paints nothing.
     */
    fun paint(canvas: Canvas, id: Int) {
        val field = fields[id] ?: return
        if (field.flags and PLACED == 0) return
        canvas.save()
        canvas.translate(field.x, field.y)
        if (canvas.isHardwareAccelerated) {
            drawn(id)
            canvas.drawRenderNode(field.node)
        } else {
            canvas.clipRect(0, 0, field.w, field.h)
            canvas.translate(-field.text.scrollX.toFloat(), -field.text.scrollY.toFloat())
            field.text.draw(canvas)
        }
        canvas.restore()
    }

    /** Returns the edit view of a field, if any. */
    fun text(id: Int): FieldText? = fields[id]?.text

    /** Applies a packed field list; fields missing from it are released. */
    fun told(data: IntArray) {
        // Layout: data[0] is the entry count, used only as the set's capacity. Each entry starts
        // with HEAD ints: id, generation, entry flags, group, then x, y, width, height and clip x,
        // y, width, height as float bits, then the host's edit count. After them come the content
        // string, the LOOK-int look block, and the placeholder, autofill, family, variations and
        // features strings. An empty array returns at once and releases nothing.
        if (data.isEmpty()) return
        val begun = if (log) System.nanoTime() else 0L
        val before = fields.size
        val live = HashSet<Int>(data[0])
        var at = 1
        // The loop stops once fewer than HEAD ints remain, so any shorter tail is ignored.
        while (at + HEAD <= data.size) {
            val id = data[at]
            val generation = data[at + 1]
            // string returns the text and the index just past it, so each read starts where the
            // previous one ended.
            val content = string(data, at + HEAD)
            val lookAt = content.second
            // The placeholder starts after the fixed ints of the look block.
            val placeholder = string(data, lookAt + LOOK)
            val autofill = string(data, placeholder.second)
            val family = string(data, autofill.second)
            val variations = string(data, family.second)
            val features = string(data, variations.second)
            val end = features.second
            live.add(id)
            var field = fields[id]
            if (field == null) {
                field = make(id, generation)
                // A new field starts with answered equal to the host's count, so sameAnswer holds
                // and the content is applied on this first update.
                field.edits = data[at + 12]
                field.answered = field.edits
            } else if (field.generation != generation) renew(field, generation)
            val placed = data[at + 2] and PLACED != 0
            // True only on the update that first places a field that was not placed before, which
            // forces a new recording even when the size is unchanged.
            val resized = placed && field.flags and PLACED == 0
            field.flags = data[at + 2]
            field.group = data[at + 3]
            field.text.inert = field.flags and INERT != 0
            field.text.ownsDrops = field.flags and DROP_OWN != 0
            val fieldWidth = if (placed) {
                // Sizes are read only for placed entries; an unplaced one keeps its last size and
                // origin. Negative sizes become 0, and 99.6 rounds to 100.
                maxOf(0, floatFromBits(data[at + 6]).roundToInt())
            } else {
                field.w
            }
            val fieldHeight = if (placed) {
                maxOf(0, floatFromBits(data[at + 7]).roundToInt())
            } else {
                field.h
            }
            val scaled = fieldWidth != field.w || fieldHeight != field.h
            if (placed) {
                field.x = floatFromBits(data[at + 4])
                field.y = floatFromBits(data[at + 5])
            }
            field.w = fieldWidth
            field.h = fieldHeight
            field.clipX = floatFromBits(data[at + 8])
            field.clipY = floatFromBits(data[at + 9])
            field.clipW = floatFromBits(data[at + 10])
            field.clipH = floatFromBits(data[at + 11])
            // The compared block runs from the look ints through the last string, so a new
            // selection request also counts as a changed look.
            val look = data.copyOfRange(
                lookAt,
                end,
            )
            if (!look.contentEquals(field.look)) {
                field.look = look
                // quiet is set around style so input type, text and selection changes made there
                // are not reported as user edits.
                quiet = true
                try {
                    style(
                        field,
                        data,
                        lookAt,
                        placeholder.first,
                        autofill.first,
                        family.first,
                        variations.first,
                        features.first,
                    )
                } finally {
                    quiet = false
                }
            }
            // A new size measures and lays out the text again, which also marks it dirty.
            if (scaled) size(field)
            else if (resized) field.dirty = true
            position(field)
            // Host text applies only when the host's edit count equals ours, meaning it has seen
            // every local edit; otherwise applying it would undo newer typing. Example: local
            // edits 5 and host count 4 skip the content until the host sends 5.
            val sameAnswer = data[at + 12] == field.edits
            if (sameAnswer) {
                if (content.first != field.text.text.toString()) {
                    replace(
                        field,
                        content.first,
                        field.answered != field.edits,
                    )
                }
                // While composing, the answer stays pending.
                if (!field.composing) field.answered = field.edits
            }
            // Look ints 15 to 17 are the selection serial, start and end; a new serial is stored
            // even when the host is behind, but the selection only applies when it has caught up.
            if (data[lookAt + 15] != field.select) {
                field.select = data[lookAt + 15]
                if (sameAnswer) {
                    select(field, data[lookAt + 16], data[lookAt + 17])
                }
            }
            // Records right away so the canvas sees the new state in the same update.
            if (field.dirty) record(field)
            at = end
        }
        if (fields.size > live.size) {
            // filter builds a separate list, so release can remove entries from fields during this
            // loop.
            for (field in fields.values.filter { it.id !in live }) release(
                field,
            )
        }
        view?.nativeOrigins?.tracksFields = fields.isNotEmpty()
        val asked = wanted
        // Retries a focus request that came before its field existed or could take focus.
        if (asked != 0) fields[asked]?.let { focus(it.id, wantedKeyboard) }
        if (log && fields.size != before) {
            Log.i(
                TAG,
                "fields: ${data[0]} told, $before held before, " +
                    "${(System.nanoTime() - begun) / 1000} us",
            )
        }
    }

    /** Focuses a field, or remembers the request until the field is told. */
    fun focus(id: Int, wantKeyboard: Boolean = true) {
        val field = fields[id]
        if (field == null) {
            wanted = id
            wantedKeyboard = wantKeyboard
            return
        }
        // quiet keeps the focus listener from reporting this gain back to the host.
        if (!field.text.isFocused) {
            val gained = run {
                quiet = true
                try {
                    field.text.requestFocus()
                } finally {
                    quiet = false
                }
            }
            // When focus is refused, as it is while covered blocks child focus, the request stays
            // in wanted for the next told.
            if (!gained) {
                wanted = id
                wantedKeyboard = wantKeyboard
                if (!wantKeyboard || field.noKeyboard) hide()
                return
            }
        }
        wanted = 0
        if (!wantKeyboard || field.noKeyboard) {
            hide()
        } else {
            // Shows the soft keyboard through the field's window insets controller.
            field.text.windowInsetsController?.show(
                WindowInsets.Type.ime(),
            )
        }
    }

    /** Gives up field focus and hides the keyboard. */
    fun blur(keyboard: Boolean = true) {
        wanted = 0
        val current = focused
        if (current != null) yielded(current)
        // The keyboard is hidden when a field gave up focus, or when the caller asks even with no
        // field focused.
        if (current != null || keyboard) hide()
    }

    /** Clears field focus and hides the keyboard. */
    fun dismiss() {
        // Unlike blur, focus is not changed quietly here, so the focus listener reports the loss,
        // and wanted is left untouched.
        val current = focused
        if (current != null) {
            // Moving focus to the canvas view is tried first; clearFocus on the field is the
            // fallback.
            if (view?.requestFocus() != true) {
                current.text.clearFocus()
            }
        }
        hide()
    }

    /** Hides the soft keyboard. */
    private fun hide() {
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /** Drops a held or owned touch, cancelling it in the field if owned. */
    fun cancel(): Boolean {
        // HOLDING only drops its copies, since nothing was sent to the field yet; the return value
        // says whether any touch was held or owned.
        when (state) {
            NONE -> return false
            OWNED -> {
                val eventTime = SystemClock.uptimeMillis()
                // A synthetic cancel at 0,0 ends the gesture inside the field's own touch
                // handling.
                val cancel = MotionEvent.obtain(
                    eventTime,
                    eventTime,
                    MotionEvent.ACTION_CANCEL,
                    0f,
                    0f,
                    0,
                )
                target?.text?.dispatchTouchEvent(cancel)
                cancel.recycle()
            }
        }
        drop()
        return true
    }

    /** Frees every held gesture copy. */
    private fun drop() {
        for (event in held) event.recycle()
        held.clear()
        state = NONE
        target = null
    }

    private fun position(field: Field) {
        // Focusability follows INERT and changes only when it differs; an inert field that has
        // focus first gives it up and hides the keyboard.
        val inert = field.flags and INERT != 0
        if (field.text.isFocusable != !inert ||
            field.text.isFocusableInTouchMode != !inert
        ) {
            if (inert && field.text.isFocused) {
                yielded(field)
                hide()
            }
            field.text.isFocusable = !inert
            field.text.isFocusableInTouchMode = !inert
        }
        // Hidden or inert fields stay out of the accessibility tree.
        field.port.importantForAccessibility = if (
            inert || field.flags and PLACED == 0
        ) {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }
        // An unplaced field stays in the view tree but moves left by its own width plus AWAY,
        // fully off the canvas. Example: width 300 puts atX at -100300.
        if (field.flags and PLACED == 0) {
            field.atX = -(field.w + AWAY)
            field.atY = field.y
            field.port.translationX = field.atX
            field.port.translationY = field.atY
            field.text.translationX = 0f
            field.text.translationY = 0f
            return
        }
        val scene = view
        // Grouped fields add the host view's current offset for their group; ungrouped ones use
        // the told position alone.
        val movedX = if (field.group != 0 && scene != null) {
            scene.groupOffsetX(field.group)
        } else {
            0f
        }
        val movedY = if (field.group != 0 && scene != null) {
            scene.groupOffsetY(field.group)
        } else {
            0f
        }
        // Snap the origin to whole pixels.
        field.atX =
            (field.x + movedX).roundToInt()
                .toFloat()
        field.atY =
            (field.y + movedY).roundToInt()
                .toFloat()
        var clipLeft = field.atX
        var clipTop = field.atY
        var clipRight = field.atX + field.w
        var clipBottom = field.atY + field.h
        // For a group the view reports through hasParentGroup, the visible rect from fieldVisible
        // wins over the told clip, and an empty rect collapses the port to zero size. Otherwise a
        // non-negative clipW intersects the frame with the told clip.
        if (
            field.group != 0 &&
            scene?.hasParentGroup(field.group) == true &&
            scene.fieldVisible(
                field.node,
                field.w,
                field.h,
                fieldVis,
            )
        ) {
            if (fieldVis.isEmpty) {
                clipLeft = 0f
                clipTop = 0f
                clipRight = 0f
                clipBottom = 0f
            } else {
                clipLeft = fieldVis.left
                clipTop = fieldVis.top
                clipRight = fieldVis.right
                clipBottom = fieldVis.bottom
            }
        } else if (field.clipW >= 0f) {
            clipLeft = maxOf(clipLeft, field.clipX)
            clipTop = maxOf(clipTop, field.clipY)
            clipRight = minOf(clipRight, field.clipX + field.clipW)
            clipBottom = minOf(clipBottom, field.clipY + field.clipH)
        }
        // Example: atX 10 and width 100 with clip x 50 and clip width 30 give a 30-wide port at 50
        // and text translationX -40, so the text keeps its place while only 50 to 80 shows.
        val offX = clipLeft.roundToInt()
        val offY = clipTop.roundToInt()
        // No overlap leaves a zero-sized port, so nothing of the field shows or takes layout room.
        val visible = clipRight > clipLeft && clipBottom > clipTop
        val width = if (visible) (clipRight - clipLeft).roundToInt() else 0
        val height = if (visible) (clipBottom - clipTop).roundToInt() else 0
        val current = field.port.layoutParams
        // New layout params are set only when the size changes, because setting them requests a
        // new layout.
        if (current.width != width || current.height != height) {
            field.port.layoutParams = LayoutParams(width, height, Gravity.TOP or Gravity.LEFT)
        }
        // The port covers the visible part; the text keeps its full frame inside it.
        field.port.translationX = offX.toFloat()
        field.port.translationY = offY.toFloat()
        field.text.translationX = field.atX - offX
        field.text.translationY = field.atY - offY
    }

    private fun release(field: Field) {
        // Removes the field from both maps and clears the snapshot, gives up focus, detaches the
        // port, frees the display list and turns off the webauthn marking through Extensions.
        fields.remove(field.id)
        byView.remove(field.text)
        nodes = null
        if (field.text.isFocused) {
            yielded(field)
            hide()
        }
        if (focused === field) focused = null
        removeView(field.port)
        field.node.discardDisplayList()
        Extensions.webauthnField(field.text, false)
    }

    /**
     * dirty is cleared first, so a zero-sized field is not tried again until something marks it
     * dirty.
     */
    private fun record(field: Field) {
        field.dirty = false
        if (field.w <= 0 || field.h <= 0) return
        // computeScroll brings any running scroll up to date. The ordinary draw pass would shift
        // by the view's scroll, so the recording does that shift itself: a field scrolled down 40
        // px records its content from y 40.
        field.text.computeScroll()
        field.node.setPosition(0, 0, field.w, field.h)
        val canvas = field.node.beginRecording(field.w, field.h)
        canvas.translate(-field.text.scrollX.toFloat(), -field.text.scrollY.toFloat())
        field.text.draw(canvas)
        field.node.endRecording()
    }

    /**
     * Returns whether any field was recorded, which decides if frame runs.
     */
    private fun refresh(): Boolean {
        var painted = false
        for (field in fields.values) if (field.dirty) {
            record(field)
            painted = true
        }
        return painted
    }

    private fun size(field: Field) {
        // Sizes below 1 become 1 so measure and layout still get a real box; the text is laid out
        // at once, so a recording in the same told sees the new size.
        val width = maxOf(1, field.w)
        val height = maxOf(1, field.h)
        field.text.layoutParams = LayoutParams(width, height, Gravity.TOP or Gravity.LEFT)
        field.text.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
        field.text.layout(0, 0, width, height)
        field.dirty = true
    }

    /**
     * at points at the look block: 0 flags, 1 keyboard, 2 capitalization, 3 action, 4 length
     * limit, 5 alignment, 6 to 10 text, hint, caret, accent and highlight colors, 11 size, 12
     * weight, 13 spacing and 14 line height, with 11, 13 and 14 as float bits.
     */
    private fun style(
        field: Field,
        data: IntArray,
        at: Int,
        placeholder: String,
        autofill: String,
        family: String,
        variations: String,
        features: String,
    ) {
        val flags = data[at]
        val keyboard = data[at + 1]
        var type = data[at + 3]
        val view = field.text
        field.multiline = flags and MULTILINE != 0
        val readonly = flags and READONLY != 0
        // The old value is kept so the keyboard is hidden only when a focused field starts not
        // wanting one.
        val noKeyboard = field.noKeyboard
        val raw = inputType(flags, keyboard, data[at + 2])
        val changed = field.rawInputType != raw
        field.rawInputType = raw

        // Drops a password mask once the field no longer asks for one.
        fun unmask() {
            if (flags and PASSWORD == 0 && view.transformationMethod is PasswordTransformationMethod) {
                view.transformationMethod = null
            }
        }

        // Read-only removes the key listener but keeps the text selectable. Focus and selection
        // are saved before and restored after, clamped to the current length, whenever
        // selectability or input type changes.
        if (readonly) {
            val wasFocused = view.isFocused
            val oldStart = view.selectionStart
            val oldEnd = view.selectionEnd
            if (changed) {
                unmask()
                view.inputType = raw
            }
            if (view.keyListener != null) {
                view.keyListener = null
            }
            val selectable = view.isTextSelectable
            if (
                !selectable ||
                    changed
            ) {
                if (!selectable) {
                    view.setTextIsSelectable(true)
                } else {
                    // Already selectable: only the arrow-key movement method is ensured.
                    if (view.movementMethod !is ArrowKeyMovementMethod) {
                        view.movementMethod = ArrowKeyMovementMethod.getInstance()
                    }
                }
                if (
                    wasFocused && field.flags and INERT == 0 &&
                    !view.isFocused
                ) {
                    view.requestFocus()
                }
                if (oldStart >= 0 && oldEnd >= 0) {
                    val end = view.length()
                    view.setSelection(
                        oldStart.coerceIn(0, end),
                        oldEnd.coerceIn(0, end),
                    )
                }
            }
        } else if (
            !field.readonly &&
            !view.isTextSelectable
        ) {
            // Editable before and after: only a changed input type is applied, dropping a stale
            // password mask first.
            if (view.inputType != raw) {
                unmask()
                view.inputType = raw
            }
        } else {
            // Reached when the field was read-only or is still text-selectable; selectability is
            // turned off and focus and selection are restored as in the read-only path.
            val wasFocused = view.isFocused
            val oldStart = view.selectionStart
            val oldEnd = view.selectionEnd
            // Leaving read-only: make the field editable again.
            view.setTextIsSelectable(false)
            unmask()
            view.inputType = raw
            view.movementMethod = ArrowKeyMovementMethod.getInstance()
            view.isClickable = true
            view.isLongClickable = true
            if (field.flags and INERT == 0) {
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                if (wasFocused && !view.isFocused) {
                    view.requestFocus()
                }
            }
            if (oldStart >= 0 && oldEnd >= 0) {
                val end = view.length()
                view.setSelection(
                    oldStart.coerceIn(0, end),
                    oldEnd.coerceIn(0, end),
                )
            }
        }
        field.readonly = readonly
        // Read-only fields and the NO_KEYBOARD keyboard value both mean no soft keyboard.
        field.noKeyboard = readonly || keyboard == NO_KEYBOARD
        // Hide the keyboard once a focused field stops wanting one.
        if (field.noKeyboard && !noKeyboard && view.isFocused) {
            hide()
        }
        val size = floatFromBits(data[at + 11])
        val weight = data[at + 12]
        val italic = flags and ITALIC != 0
        // Text size is in pixels; face caches the typeface by family, weight, italic and
        // variations.
        face(view, size, weight, italic, floatFromBits(data[at + 13]), floatFromBits(data[at + 14]), family, variations, features)
        // An explicit action in DONE..SEND wins; otherwise derive one.
        if (type < DONE || type > SEND) {
            // Example: a single-line field with no explicit action, a non-search keyboard, SUBMITS
            // clear and FOLLOWED set gets NEXT. Type 1, like multiline, gets no action.
            type =
                if (field.multiline || type == 1) {
                    NONE
                } else if (keyboard == SEARCHES) {
                    SEARCH
                } else if (flags and SUBMITS != 0) {
                    GO
                } else if (flags and FOLLOWED != 0) {
                    NEXT
                } else {
                    DONE
                }
        }
        field.action = type
        val ime = when (field.action) {
            DONE -> EditorInfo.IME_ACTION_DONE
            GO -> EditorInfo.IME_ACTION_GO
            NEXT -> EditorInfo.IME_ACTION_NEXT
            PREVIOUS -> EditorInfo.IME_ACTION_PREVIOUS
            SEARCH -> EditorInfo.IME_ACTION_SEARCH
            SEND -> EditorInfo.IME_ACTION_SEND
            else -> EditorInfo.IME_ACTION_NONE
        }
        if (view.imeOptions != ime) {
            view.imeOptions = ime
            // Restarting input lets a focused keyboard show the new action.
            if (view.isFocused) imm.restartInput(view)
        }
        val limit = data[at + 4]
        // A negative limit removes every filter.
        view.filters = if (limit >= 0) arrayOf(InputFilter.LengthFilter(limit)) else emptyArray()
        val rtl = flags and RTL != 0
        view.layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        view.textDirection = if (rtl) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
        // Multiline text sits at the top, single-line text is centered vertically; alignment 1
        // centers, 2 goes right, anything else goes left.
        view.gravity =
            (if (field.multiline) Gravity.TOP else Gravity.CENTER_VERTICAL) or
                when (data[at + 5]) {
                    1 -> Gravity.CENTER_HORIZONTAL
                    2 -> Gravity.RIGHT
                    else -> Gravity.LEFT
                }
        view.setTextColor(data[at + 6])
        view.setHintTextColor(data[at + 7])
        view.highlightColor = data[at + 10]
        field.caret = data[at + 8]
        field.accent = data[at + 9]
        // Unfocused fields are tinted when they gain focus, by the focus listener.
        if (view.isFocused) tint(field)

        if (view.hint?.toString() != placeholder) view.hint = placeholder
        val disabled = flags and DISABLED != 0
        // isEnabled changes only when it differs from the wanted state.
        if (view.isEnabled == disabled) view.isEnabled = !disabled
        view.showSoftInputOnFocus = !field.noKeyboard
        // The autofill value "off" turns autofill off; any value without a known first word gets
        // an empty hint list.
        val kinds = hints(autofill)
        view.importantForAutofill =
            if (autofill == "off") {
                View.IMPORTANT_FOR_AUTOFILL_NO
            } else {
                View.IMPORTANT_FOR_AUTOFILL_AUTO
            }
        view.setAutofillHints(*kinds)
        val compact = autofill.trim()
        // The field is marked for webauthn only when the first word of the trimmed autofill value
        // is webauthn.
        Extensions.webauthnField(view, compact.substringBefore(' ') == "webauthn")
        field.dirty = true
    }

    /**
     * Builds the FieldText without background, padding or minimum size, wraps it in a Port that
     * fills this layout, registers both, and attaches the listeners.
     */
    private fun make(id: Int, generation: Int): Field {
        val text =
            bare(FieldText(context)).apply {
                node = id
                if (log) heard = { Log.i(TAG, "field $id keyboard: $it") }
            }
        // The text starts at 1x1 inside its port until size gives it the told size.
        val port = Port(context).also {
            it.addView(
                text,
                LayoutParams(
                    1,
                    1,
                    Gravity.TOP or Gravity.LEFT,
                ),
            )
            addView(
                it,
                LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.TOP or Gravity.LEFT,
                ),
            )
        }
        val field =
            Field(
                id = id,
                port = port,
                text = text,
                node = RenderNode("exact field"),
            )
        field.generation = generation
        fields[id] = field
        byView[text] = field
        // A new field invalidates the cached snapshot.
        nodes = null
        listen(field)
        return field
    }

    /**
     * Resets all local counters for the new generation and clears the text quietly, so the
     * clearing is not reported as an edit.
     */
    private fun renew(field: Field, generation: Int) {
        field.generation = generation
        field.edits = 0
        field.answered = 0
        field.edited = false
        field.moved = false
        field.select = 0
        field.composing = false
        quiet = true
        try {
            field.text.setText("")
        } finally {
            quiet = false
        }
    }

    /**
     * The common prefix and suffix of old and new text mark the changed middle. Example: old cat
     * and new cart give prefix 2 and suffix 1, so old range 2..2 became new range 2..3.
     */
    private fun replace(field: Field, text: String, keepComposition: Boolean) {
        val editable = field.text.editableText ?: return
        val old = editable.toString()
        val oldStart = field.text.selectionStart
        val oldEnd = field.text.selectionEnd
        var prefix = 0
        val shortest = minOf(old.length, text.length)
        while (prefix < shortest && old[prefix] == text[prefix]) prefix++
        var suffix = 0
        // The suffix is limited so it never overlaps the prefix.
        while (suffix < shortest - prefix &&
            old[old.length - 1 - suffix] == text[text.length - 1 - suffix]
        ) {
            suffix++
        }
        val changedEnd = old.length - suffix
        val insertEnd = text.length - suffix
        quiet = true
        try {
            // Replace the whole text without filters, then map the old selection.
            BaseInputConnection.removeComposingSpans(editable)
            // Filters are turned off so host text is never cut by a length limit, and restored
            // afterwards.
            val filters = editable.filters
            editable.filters = emptyArray()
            editable.replace(0, editable.length, text)
            editable.filters = filters
            val limit = editable.length
            // Both edges are mapped from the old selection and clamped to the new length.
            val start = replaceAt(
                text,
                keepComposition,
                old,
                prefix,
                changedEnd,
                insertEnd,
                oldStart,
            ).coerceAtMost(limit)
            val end = replaceAt(
                text,
                keepComposition,
                old,
                prefix,
                changedEnd,
                insertEnd,
                oldEnd,
            ).coerceAtMost(limit)
            // With composition kept, the edges keep their order; otherwise the lower one becomes
            // the start.
            if (keepComposition) {
                field.text.setSelection(start, end)
            } else {
                field.text.setSelection(
                    minOf(start, end),
                    maxOf(start, end),
                )
            }
        } finally {
            quiet = false
        }
        if (field.text.isFocused) {
            // Restart input so the IME sees the new text.
            imm.restartInput(field.text)
        }
        // moved makes flush report the mapped selection back to the host.
        field.moved = true
        later()
    }

    /**
     * Maps one old selection edge into the new text. With [keepComposition]
     * the edge follows the changed middle; otherwise an edge inside an
     * unchanged tail keeps its distance from the end.
     */
    private fun replaceAt(
        text: String,
        keepComposition: Boolean,
        old: String,
        prefix: Int,
        oldEnd: Int,
        insertEnd: Int,
        place: Int,
    ): Int =
        if (place < 0) {
            // A negative edge, meaning no selection, maps to the end of the new text.
            text.length
        } else if (keepComposition) {
            // Example with cat to cart: an edge at 1, inside the prefix, stays 1; an edge at 3
            // maps to 3 - 2 + 3 = 4.
            when {
                place <= prefix -> place
                place < oldEnd -> place.coerceAtMost(insertEnd)
                else -> place - oldEnd + insertEnd
            }
        } else if (place <= old.length && text.endsWith(old.substring(place))) {
            text.length - (old.length - place)
        } else {
            place.coerceAtMost(text.length)
        }

    private fun select(field: Field, start: Int, end: Int) {
        // Host values are clamped into 0 to the text length, and quiet keeps the change from being
        // reported.
        val size = field.text.length()
        quiet = true
        try {
            field.text.setSelection(
                start.coerceIn(0, size),
                end.coerceIn(0, size),
            )
        } finally {
            quiet = false
        }
    }

    /** Forwards an event to the target field in its own coordinates. */
    private fun send(event: MotionEvent) {
        // The copy is shifted by the snapped origin into the field's own coordinates and recycled,
        // so the caller's event is left unchanged.
        val field = target ?: return
        val copy = MotionEvent.obtain(event)
        copy.offsetLocation(-field.atX, -field.atY)
        field.text.dispatchTouchEvent(copy)
        copy.recycle()
    }

    /**
     * Gives up focus quietly, so the focus listener does not report the loss.
     */
    private fun yielded(field: Field) {
        quiet = true
        try {
            // Move focus to the canvas view, or just clear it from the field.
            if (view?.requestFocus() != true) field.text.clearFocus()
        } finally {
            quiet = false
        }
        if (focused === field) focused = null
    }

    /**
     * Coalesces requests: one posted flush covers every change made before it runs.
     */
    private fun later() {
        if (flushing) return
        flushing = true
        post { flush() }
    }

    /**
     * For each field a change in composition is reported first; then an edit report with the count
     * and text, or a selection-only report, is sent when one is pending.
     */
    private fun flush() {
        flushing = false
        for (field in fields.values) {
            val editable = field.text.text
            // A composing span in the text means the keyboard is still composing.
            val composing = BaseInputConnection.getComposingSpanStart(editable) >= 0
            if (composing != field.composing) {
                field.composing = composing
                Exact.fieldComposing(
                    field.id,
                    field.generation,
                    composing,
                    editable.toString(),
                )
            }
            // Fields with neither an edit nor a selection move pending are skipped.
            if (!field.edited && !field.moved) continue
            val cursor = FieldsKt.ordered(
                field.text.selectionStart,
                field.text.selectionEnd,
            )
            if (field.edited) {
                if (log) {
                    Log.i(
                        TAG,
                        "field ${field.id} edit ${field.edits}: " +
                            "${editable.length} units, selection " +
                            "${cursor.first}..${cursor.second}, " +
                            "composing " +
                            "${BaseInputConnection.getComposingSpanStart(editable)}.." +
                            "${BaseInputConnection.getComposingSpanEnd(editable)}",
                    )
                }
                // The edit count goes out with the text, and the host echoes it back in told.
                Exact.fieldEdited(
                    field.id,
                    field.generation,
                    field.edits,
                    editable.toString(),
                    cursor.first,
                    cursor.second,
                )
            } else {
                Exact.fieldSelected(
                    field.id,
                    field.generation,
                    cursor.first,
                    cursor.second,
                )
            }
            // Both flags are cleared together, so one report covers an edit and its selection.
            field.edited = false
            field.moved = false
        }
    }

    private fun listen(field: Field) {
        // Scroll is reported only for multiline fields still registered under their id.
        field.text.scrolled = { x, y ->
            if (field.multiline && fields[field.id] === field) {
                Exact.fieldScrolled(field.id, field.generation, x, y)
            }
        }
        field.text.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    offset: Int,
                    count: Int,
                    after: Int,
                ): Unit = Unit

                override fun onTextChanged(
                    sequence: CharSequence?,
                    offset: Int,
                    before: Int,
                    count: Int,
                ): Unit = Unit

                override fun afterTextChanged(editable: Editable?) {
                    // Changes made by this class are not counted as edits.
                    if (quiet) return
                    field.edits++
                    field.edited = true
                    later()
                }
            }
        )
        // Selection changes made by this class are not reported.
        field.text.selected = { _, _ ->
            if (!quiet) {
                field.moved = true
                later()
            }
        }
        // Reports input kind 0, then schedules a flush.
        field.text.asked = {
            Exact.fieldInput(field.id, field.generation, 0)
            later()
        }
        // A gain is reported at once. A loss is posted and reported only if no other field took
        // focus meanwhile, the host is still present and the field is still registered, so moving
        // between fields reports no loss.
        field.text.setOnFocusChangeListener { _, gained ->
            if (gained) {
                focused = field
                tint(field)
                if (!quiet && !away) Exact.fieldFocused(field.id, field.generation, true)
            } else if (focused === field) {
                focused = null
                if (!quiet && !away) {
                    post {
                        if (
                            focused == null &&
                            !away &&
                            fields[field.id] === field
                        ) {
                            Exact.fieldFocused(field.id, field.generation, false)
                        }
                    }
                }
            }
        }
        field.text.setOnEditorActionListener { _, key, event ->
            if (field.multiline && (event != null || field.action == NONE)) {
                false
            } else if (event != null && event.action != KeyEvent.ACTION_DOWN) {
                true
            } else {
                val action = when (key) {
                    EditorInfo.IME_ACTION_GO -> GO
                    EditorInfo.IME_ACTION_NEXT -> NEXT
                    EditorInfo.IME_ACTION_PREVIOUS -> PREVIOUS
                    EditorInfo.IME_ACTION_SEARCH -> SEARCH
                    EditorInfo.IME_ACTION_SEND -> SEND
                    EditorInfo.IME_ACTION_DONE -> DONE
                    else -> field.action
                }
                // A pending composition is committed and input restarted before the action.
                if (BaseInputConnection.getComposingSpanStart(field.text.editableText) >= 0) {
                    BaseInputConnection.removeComposingSpans(field.text.editableText)
                    imm.restartInput(field.text)
                }
                // Send pending edits before the action.
                flush()
                // Flush runs first so the host has the final text when the action arrives.
                Exact.fieldAction(field.id, field.generation, action)
                true
            }
        }
        field.text.setOnKeyListener { _, code, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Soft keyboard keys and keys with ctrl, alt or meta report kind 0; other hardware
                // keys report kind 2.
                val modified =
                    event.flags and
                        (KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE) != 0 ||
                        event.isCtrlPressed ||
                        event.isAltPressed ||
                        event.isMetaPressed
                val kind = if (modified) 0 else 2
                Exact.fieldInput(field.id, field.generation, kind)
            }
            // Plain Tab and Shift-Tab are consumed; on key down they send TAB or BACKTAB after
            // flushing.
            if (
                code != KeyEvent.KEYCODE_TAB ||
                    event.isCtrlPressed ||
                    event.isAltPressed ||
                    event.isMetaPressed
            ) {
                false
            } else {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    flush()
                    Exact.fieldAction(
                        field.id,
                        field.generation,
                        if (event.isShiftPressed) BACKTAB else TAB,
                    )
                }
                true
            }
        }
    }

    private fun floatFromBits(bits: Int) = Float.fromBits(bits)

    /** Reads a UTF-8 string packed four bytes per int after its length. */
    private fun string(data: IntArray, at: Int): Pair<String, Int> {
        val length = data[at]
        // Bytes are read lowest first. Example: a length of 5 takes two ints after the length int,
        // so the next index is at + 3.
        val bytes =
            ByteArray(length) { index ->
                (data[at + 1 + index / 4] ushr (index % 4 * 8)).toByte()
            }
        return String(bytes, Charsets.UTF_8) to at + 1 + (length + 3) / 4
    }

    private fun tint(field: Field) {
        // Offset by one so an untinted field never matches.
        val key = (field.caret.toLong() shl 32) or
            (field.accent.toLong() and 0xffffffffL)
        if (field.tinted == key + 1L) return
        field.tinted = key + 1L
        val view = field.text
        // Drawables are mutated before tinting so the tint does not spread to other views sharing
        // them.
        view.textCursorDrawable
            ?.mutate()
            ?.let {
                it.setTint(field.caret)
                view.textCursorDrawable = it
            }
        view.textSelectHandle
            ?.mutate()
            ?.let {
                it.setTint(field.accent)
                view.setTextSelectHandle(it)
            }
        view.textSelectHandleLeft
            ?.mutate()
            ?.let {
                it.setTint(field.accent)
                view.setTextSelectHandleLeft(it)
            }
        view.textSelectHandleRight
            ?.mutate()
            ?.let {
                it.setTint(field.accent)
                view.setTextSelectHandleRight(it)
            }
    }

    companion object {
        private const val TAG = "exact"

        /**
         * When unset, measure returns -1.
         */
        @Volatile
        internal var context: Context? = null
        /**
         * One measuring EditText per thread, since measure may run on any thread with a Looper.
         */
        private val measurer = ThreadLocal<EditText>()
        /**
         * Typefaces shared across threads, keyed by family, weight, italic and variations.
         */
        private val faces = ConcurrentHashMap<String, Typeface>()

        /**
         * Touch states for state.
         */
        private const val NONE = 0
        private const val HOLDING = 1
        private const val OWNED = 2

        /**
         * Look flags, read from the first int of the look block.
         */
        private const val PASSWORD = 1 shl 1
        private const val READONLY = 1 shl 3
        private const val MULTILINE = 1 shl 0
        /**
         * Entry flags, read from the third int of each entry; they share bit values with look
         * flags but are a separate word.
         */
        private const val INERT = 1 shl 1
        private const val DROP_OWN = 1 shl 2
        private const val PLACED = 1 shl 0
        private const val SUBMITS = 1 shl 7
        private const val FOLLOWED = 1 shl 8
        private const val RTL = 1 shl 9
        private const val NO_CORRECT = 1 shl 4

        private const val NO_SUGGEST = 1 shl 5
        private const val ITALIC = 1 shl 6

        /**
         * DISABLED is a look flag bit; SEARCHES and NO_KEYBOARD are keyboard values; TAB and
         * BACKTAB are action codes only sent out.
         */
        private const val DISABLED = 4
        private const val SEARCHES = 6
        private const val TAB = 16
        private const val BACKTAB = 17
        private const val NO_KEYBOARD = 7
        /**
         * Action codes; an explicit value from DONE to SEND is kept in style.
         */
        private const val DONE = 2
        private const val GO = 3
        private const val NEXT = 4
        private const val PREVIOUS = 5
        private const val SEARCH = 6
        private const val SEND = 7
        private const val AWAY = 100_000f

        /** Ints before the first packed string of an entry. */
        private const val HEAD = 13

        /** Ints of the look block before its strings. */
        private const val LOOK = 18

        /**
         * Measures text with the same styling as a field. Width, height and baseline are each
         * capped to 21 bits and packed at bits 0, 21 and 42; with no context the result is -1.
         */
        @JvmStatic
        fun measure(
            size: Float,
            weight: Int,
            flags: Int,
            spacing: Float,
            lineHeight: Float,
            family: String,
            variations: String,
            features: String,
            content: String,
            wrap: Float,
        ): Long {
            val source = context ?: return -1L
            // The view is built and measured on the calling thread, which gets a Looper first when
            // it has none.
            if (Looper.myLooper() == null) Looper.prepare()
            // Built once per thread over a theme-wrapped application context and reused.
            val view = measurer.get() ?: bare(
                EditText(FieldsKt.unadjusted(detached(source))),
            )
                .also {
                    it.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
                    it.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                    measurer.set(it)
                }
            // Bit 2 asks for wrapped, multi-line text.
            val wraps = flags and 2 != 0
            // Suggestions stay off; multiline only when wrapping is asked.
            val type = (if (wraps) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0) or
                InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            if (view.inputType != type) view.inputType = type
            face(
                view, size, weight,
                flags and 1 != 0, spacing, lineHeight,
                family, variations, features,
            )
            view.setText(content)
            val unspecified = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED,
            )
            view.measure(
                if (wraps && wrap >= 0f) {
                    View.MeasureSpec.makeMeasureSpec(
                        ceil(wrap).toInt(),
                        View.MeasureSpec.EXACTLY,
                    )
                } else {
                    unspecified
                },
                unspecified,
            )
            // Example: width 100, height 40 and baseline 30 pack to 100 or 40 shl 21 or 30 shl 42;
            // a negative baseline packs as 0.
            return view.measuredWidth.coerceAtMost(2_097_151).toLong() or
                (view.measuredHeight.coerceAtMost(2_097_151).toLong() shl 21) or
                (
                    view.baseline.coerceIn(0, 2_097_151)
                        .toLong() shl 42
                    )
        }

        private fun face(
            view: EditText,
            size: Float,
            weight: Int,
            italic: Boolean,
            spacing: Float,
            lineHeight: Float,
            family: String,
            variations: String,
            features: String,
        ) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
            // Size is not in the key since it is set on the view separately.
            val key = "$family|$weight|$italic|$variations"
            // A family of the form "path#index" names a font file and its collection index.
            val typeface = faces[key] ?: run {
                val value = weight.coerceIn(1, 1_000)
                // A marker at index 0 or none means no file, so the default typeface is used.
                val marker = family.indexOf('#')
                val built =
                    if (marker > 0) {
                        try {
                            // A missing or bad file throws, which falls back to the default
                            // typeface with the same weight and italic.
                            Typeface.Builder(File(family.substring(0, marker)))
                                .setTtcIndex(
                                    family.substring(marker + 1).toIntOrNull() ?: 0,
                                )
                                .setFontVariationSettings(
                                    variations.ifEmpty {
                                        "'wght' $value"
                                    },
                                )
                                .setWeight(value)
                                .setItalic(italic)
                                .build()
                        } catch (_: RuntimeException) {
                            null
                        }
                    } else {
                        null
                    }
                val created = built ?: Typeface.create(Typeface.DEFAULT, value, italic)
                // If another thread stored a typeface first, that one is used.
                faces.putIfAbsent(key, created) ?: created
            }
            view.typeface = typeface
            view.setFontFeatureSettings(
                features.ifEmpty {
                    null
                },
            )
            view.letterSpacing = spacing
            // A line height of zero or less resets spacing to the font's own.
            if (lineHeight > 0f) {
                view.setLineHeight(maxOf(1, lineHeight.roundToInt()))
            } else {
                view.setLineSpacing(0f, 1f)
            }
        }

        /**
         * Wraps the application context in the activity's theme, or the app theme when that lookup
         * fails or the context is not an activity, so the measuring view holds no activity.
         */
        private fun detached(context: Context): Context {
            val theme =
                if (context is Activity) {
                    runCatching {
                        context.packageManager.getActivityInfo(
                            context.componentName,
                            0,
                        ).themeResource
                    }
                        .getOrNull()
                        ?: context.applicationInfo.theme
                } else {
                    context.applicationInfo.theme
                }
            return ContextThemeWrapper(
                context.applicationContext,
                theme,
            )
        }

        /** Maps authored hints to the platform's standard autofill tags. */
        private fun hints(value: String): Array<String> {
            // Example: "webauthn current-password" reduces to current-password, which maps to the
            // password hint.
            val compact = value.trim()
                .removePrefix("webauthn")
                .trim()
                .substringBefore(' ')
            return when (compact) {
                "username" -> arrayOf(View.AUTOFILL_HINT_USERNAME)
                "new-password" -> arrayOf("newPassword")
                "current-password" -> arrayOf(View.AUTOFILL_HINT_PASSWORD)
                "one-time-code" -> arrayOf("smsOTPCode")
                "email" -> arrayOf(View.AUTOFILL_HINT_EMAIL_ADDRESS)
                "tel" -> arrayOf(View.AUTOFILL_HINT_PHONE)
                "name" -> arrayOf(View.AUTOFILL_HINT_NAME)
                "given-name" -> arrayOf("personGivenName")
                "family-name" -> arrayOf("personFamilyName")
                "street-address" -> arrayOf(
                    View.AUTOFILL_HINT_POSTAL_ADDRESS,
                )
                "postal-code" -> arrayOf(View.AUTOFILL_HINT_POSTAL_CODE)
                "address-level1" -> arrayOf(
                    "addressRegion",
                )
                "address-level2" -> arrayOf(
                    "addressLocality",
                )
                "country", "country-name" -> arrayOf(
                    "addressCountry",
                )
                "cc-number" -> arrayOf(View.AUTOFILL_HINT_CREDIT_CARD_NUMBER)
                "cc-exp" -> arrayOf(
                    View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE,
                )
                "cc-csc" -> arrayOf(
                    View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE,
                )
                else -> emptyArray()
            }
        }

        /**
         * Keyboard 1 is email, 2 URI, 3 phone, 4 number, 5 signed decimal; anything else is plain
         * text.
         */
        private fun inputType(flags: Int, keyboard: Int, capital: Int): Int {
            val password = flags and PASSWORD != 0
            var type =
                when (keyboard) {
                    1 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    2 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                    3 -> InputType.TYPE_CLASS_PHONE
                    4 -> InputType.TYPE_CLASS_NUMBER
                    5 -> InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_DECIMAL or
                        InputType.TYPE_NUMBER_FLAG_SIGNED
                    else -> InputType.TYPE_CLASS_TEXT
                }
            if (password) {
                // A password on a number keyboard stays numeric; all others become text passwords.
                type =
                    if (type and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER) {
                        InputType.TYPE_CLASS_NUMBER or
                            InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    } else {
                        InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_VARIATION_PASSWORD
                    }
            }
            // Phone and number classes take no text flags.
            if (type and InputType.TYPE_MASK_CLASS != InputType.TYPE_CLASS_TEXT) {
                return type
            }

            if (flags and MULTILINE != 0) type =
                type or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // Passwords skip capitalization, suggestions and autocorrect.
            if (password) return type
            type =
                type or when (capital) {
                    1 -> InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    2 -> InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    3 -> InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    else -> 0
                }
            // Example: a plain text field without opt-outs gets autocorrect; email gets none,
            // since it sets variation bits.
            return when {
                flags and NO_SUGGEST != 0 ->
                    type or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                // Autocorrect only plain text that did not opt out.
                flags and NO_CORRECT != 0 || type and InputType.TYPE_MASK_VARIATION != 0 -> type
                else -> type or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
            }
        }

        /**
         * Strips background, padding and minimum sizes so a field, or a measurement, covers only
         * its text.
         */
        private fun <T : EditText> bare(view: T): T {
            view.background = null
            view.setPadding(0, 0, 0, 0)
            view.includeFontPadding = false
            view.minHeight = 0
            view.minWidth = 0
            view.minimumHeight = 0
            view.minimumWidth = 0
            return view
        }
    }
}
