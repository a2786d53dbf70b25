/*
 * Turns a drag request read from the native side's int array into a platform drag and drop. clip
 * builds the ClipData from the request's files, url and text, and start copies the box's window
 * pixels with PixelCopy into a bitmap capped by copySize, then starts the drag with a Shadow drawn
 * from that copy. held records the down time of the press the drag was held for, and touched
 * follows the live gesture; the drag starts only if the two still match once the copy returns.
 * Every outcome ends in began or refused, which report the Lift's id through Exact.
 */
package dev.exact.canvas

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Carries the selected drawing out of the app as a platform drag and drop, with a shadow copied
 * from the window's pixels.
 *
 * A drag only begins while the finger that was held for it is still down, so the touch stream is
 * watched here before any gesture handling consumes it.
 */
internal object DragOut {

    /**
     * Journaled, and the lift ended without success, when start's wide check returns true at the
     * moment the shadow is ready.
     */
    const val UNHEARD = "drag: not begun: the window has yet to hear the end of the drag before it"

    /**
     * The down time of the press a drag was held for, and the down time and pointer of the
     * gesture now under way.
     */
    private var holding: Long? = null
    /**
     * Set on ACTION_DOWN and cleared when that gesture ends or its first pointer lifts; start
     * compares it with holding.
     */
    private var down: Long? = null
    /**
     * Pointer id of the gesture's first finger; in a multi-touch gesture only this pointer's
     * lifting clears down.
     */
    private var finger = 0

    /**
     * One file the drag carries: where it comes from and the name it is offered under.
     */
    data class Dragged(val src: String, val name: String)

    /**
     * A drag request as read from the native side's int array.
     */
    data class Ask(
        val node: Int,
        val box: Rect,
        val finger: Point,
        val service: Boolean,
        val text: String,
        val url: String,
        val files: List<Dragged>,
        val lift: Int
    )

    /**
     * Must see every event of the window's touch stream before gesture handling can consume it. If
     * an ACTION_UP is missed, down stays equal to holding and a drag could start after the finger
     * has lifted.
     */
    fun touched(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                down = ev.downTime
                finger = ev.getPointerId(0)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> down = null
            // A secondary pointer lifting leaves the gesture alive; only the tracked finger ends
            // the hold.
            MotionEvent.ACTION_POINTER_UP -> {
                if (ev.getPointerId(ev.actionIndex) == finger) down = null
            }
        }
    }

    /**
     * Reads an [Ask] starting at [from]: node, box, finger, service flag, text, url, the file
     * count with each file's source and name, and last the lift id.
     */
    fun read(data: IntArray, from: Int): Ask {
        // The fixed fields are node, left, top, width, height, finger x, finger y and the service
        // flag. Width and height are added to left and top, so left 10 with width 50 gives right
        // 60.
        val left = data[from + 1]; val top = data[from + 2]
        val box = Rect(left, top, data[from + 3] + left, data[from + 4] + top)
        // Requests.string returns the string and the index just past it, so each read starts where
        // the previous one ended.
        val text = Requests.string(data, from + 8)
        val url = Requests.string(data, text.second)
        val count = data[url.second]
        val files = ArrayList<Dragged>(count)
        var j = url.second + 1
        repeat(count) {
            val src = Requests.string(data, j)
            val name = Requests.string(data, src.second)
            j = name.second
            files.add(Dragged(src.first, name.first))
        }
        // The lift id sits right after the last file, at j. With no files, that is the slot after
        // the count.
        return Ask(data[from], box, Point(data[from + 5], data[from + 6]), data[from + 7] == 1, text.first,
            url.first, files, data[j])
    }

    /**
     * Scales a size down, keeping its aspect ratio, so that it holds at most [MOST_PIXELS] pixels.
     */
    fun copySize(w: Int, h: Int): Point {
        // A 2048 by 1024 box has 2,097,152 pixels, so scale is sqrt(0.5) ≈ 0.707 and the copy is
        // 1448 by 724. A box under the cap keeps scale 1, and max(1, …) stops a thin box from
        // rounding to zero.
        val scale = min(1.0, sqrt(MOST_PIXELS / (w.toDouble() * h)))
        return Point(max(1, (w * scale).toInt()), max(1, (h * scale).toInt()))
    }

    /**
     * Every drag is offered to other apps with read access to its uris; the extra bit is added
     * only when wide is true and sdk is at least 32.
     */
    fun flags(wide: Boolean, sdk: Int): Int {
        var base = View.DRAG_FLAG_GLOBAL or View.DRAG_FLAG_GLOBAL_URI_READ
        if (wide && sdk >= 32) base = base or View.DRAG_FLAG_ACCESSIBILITY_ACTION
        return base
    }

    /**
     * A one-pixel shadow with no picture, so it draws the translucent grey fill and its touch
     * point clamps to 0,0.
     */
    val blank: View.DragShadowBuilder get() = Shadow(null, Rect(0, 0, 1, 1), Point(0, 0))

    /**
     * The most pixels a shadow copy may have.
     */
    private const val MOST_PIXELS = 1_048_576.0

    /**
     * start reads this once, and the drag proceeds only if touched still holds the same down time
     * when the shadow is ready.
     */
    fun held(down: Long) { holding = down }

    fun began(lift: Lift) {
        Exact.liftBegan(lift.id)
    }

    fun refused(lift: Lift, why: String) {
        Exact.journal(why)
        Exact.liftEnded(lift.id, false)
    }

    /**
     * Every path ends in exactly one call to began or refused. The PixelCopy callback is posted to
     * the main looper, while the early no-copy path calls ask at once on the caller's thread.
     */
    fun start(owner: Activity, through: View, box: Rect, finger: Point, data: ClipData, lift: Lift,
              wide: () -> Boolean = { false }) {
        // Captured now, so a later held call for another press cannot make this drag's check pass.
        val reach = holding
        /*
         * Clip the box to the view's bounds.
         */
        val inside = Rect(box)
        // intersect leaves the rect unchanged when there is no overlap, so it is emptied here to
        // send it down the no-copy path.
        if (!inside.intersect(0, 0, through.width, through.height)) inside.setEmpty()
        // Runs once the picture is known, with null meaning no copy. It starts the drag only if
        // the held press is still the live gesture, that is, its finger has not lifted.
        val ask: (Bitmap?) -> Unit = { bitmap ->
            if (reach != null && down == reach) {
                if (wide()) {
                    refused(lift, UNHEARD)
                } else {
                    val shadow = Shadow(bitmap, inside, finger)
                    // lift is passed as the drag's local state; a false return means the platform
                    // declined the drag.
                    if (!through.startDragAndDrop(data, shadow, lift, flags(false, Build.VERSION.SDK_INT))) {
                        refused(lift,
                            "drag: the platform began no drag: another drag is under way, or the view left its window")
                    } else {
                        began(lift)
                    }
                }
            } else {
                refused(lift, "drag: not begun: the finger held for it lifted before its shadow was drawn")
            }
        }
        // An empty box or a detached view skips the copy and goes straight to the grey shadow.
        if (inside.isEmpty || !through.isAttachedToWindow) { ask(null); return }
        val at = IntArray(2)
        through.getLocationInWindow(at)
        /*
         * The box is in the view's coordinates; PixelCopy takes the source in window coordinates.
         */
        val source = Rect(inside)
        // For example, a view at window position 100,200 with box 10,20,60,80 copies the source
        // 110,220,160,280.
        source.offset(at[0], at[1])
        val size = copySize(inside.width(), inside.height())
        // The bitmap may be smaller than the box; Shadow scales it back up to the box's size.
        val bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888)
        try {
            PixelCopy.request(owner.window, source, bitmap, { code ->
                ask(if (code == PixelCopy.SUCCESS) bitmap else null)
            }, Handler(Looper.getMainLooper()))
        } catch (_: IllegalArgumentException) {
            // If request rejects its arguments, the drag still goes ahead, with the grey shadow.
            ask(null)
        }
    }

    /**
     * The drag shadow: the copied pixels scaled into the box's size, or a translucent grey when
     * there is no copy.
     */
    class Shadow(
        private val picture: Bitmap?,
        private val box: Rect,
        private val finger: Point
    ) : View.DragShadowBuilder() {

        /**
         * The box size, at least 1 by 1, so the shadow metrics are never zero.
         */
        private val size = Rect(0, 0, max(1, box.width()), max(1, box.height()))

        override fun onProvideShadowMetrics(out: Point, touch: Point) {
            out.set(size.width(), size.height())
            /*
             * The touch point is where the finger grabbed the box, kept inside the shadow.
             */
            touch.set(
                (finger.x - box.left).coerceIn(0, out.x - 1),
                (finger.y - box.top).coerceIn(0, out.y - 1)
            )
        }

        override fun onDrawShadow(canvas: Canvas) {
            val pic = picture
            // Stretches the whole, possibly downsized, copy into the box-sized rect, with
            // filtering to smooth the upscale.
            if (pic != null) canvas.drawBitmap(pic, null, size, Paint(Paint.FILTER_BITMAP_FLAG))
            else canvas.drawColor(0x40808080)
        }
    }

    /**
     * A drag request's id and the object that owns it.
     */
    class Lift(val id: Int, val owner: Any)

    /**
     * Builds the clip for a drag: one uri item per file the app can resolve, then one text item
     * for each of the url and the text that is not empty. Returns null when there is nothing to
     * carry.
     */
    fun clip(
        context: Context,
        text: String,
        url: String,
        files: List<Dragged>
    ): ClipData? {
        /**
         * Pairs of resolved uri and file name; the first pair's name becomes the clip label.
         */
        val uris = ArrayList<Pair<Uri, String>>()
        for (f in files) {
            /*
             * A file that cannot be resolved is journaled and left out of the drag.
             */
            val uri = with(Files) { context.uri(f.src, f.name) }
            if (uri == null) Exact.journal(
                "drag: ${f.src} could not be read: the app has no such file, so the drag leaves it out")
            // made is non-null exactly when the uri resolved.
            val made = uri?.let { u -> f.name.let { n -> u to n } }
            if (made != null) uris.add(made)
        }
        /**
         * The url comes before the text, and empty strings are dropped.
         */
        val sent = listOf(url, text).filter { it.isNotEmpty() }
        /*
         * Each item holds either a uri or a string, so the two kinds are built apart and joined.
         */
        val items = uris.map { ClipData.Item(it.first) } + sent.map { ClipData.Item(it) }
        if (items.isEmpty()) return null
        /**
         * Each uri's mime type comes from its last path segment, or from an empty string if it has
         * none; each text item adds text/plain.
         */
        val types = uris.map { with(Files) { (it.first.lastPathSegment ?: "").type() } } + sent.map { ClipDescription.MIMETYPE_TEXT_PLAIN }
        val label = uris.firstOrNull()?.second
        val data = ClipData(
            ClipDescription(label, types.distinct().toTypedArray()), items[0])
        for (i in items.drop(1)) data.addItem(i)
        return data
    }
}
