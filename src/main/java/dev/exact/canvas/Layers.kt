/*
 * Keeps one retained RenderNode per integer layer id, along with that layer's recorded op words,
 * header values and keyframe tracks, and drives the node's properties from those tracks. The call
 * order is: set parses a layer's header and ops, tracks parses its keyframes, clock fixes the time
 * origin, and sample is then called each frame. sample writes alpha, pivot, translation, rotation,
 * scale and compositing to the node. It records again through Recorder when a dash phase, text or
 * background color, or pixelated scale changes; text alone can instead be redrawn glyph run by
 * glyph run. free only queues ids for flush to release, and drawn records a node whose display
 * list is gone, deferring it while another replay is running.
 */
package dev.exact.canvas

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderNode
import android.graphics.fonts.Font
import java.nio.IntBuffer
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import unnamed.Recorder

// The retained layers behind a canvas: one RenderNode per layer id, and the
// animation tracks that drive their properties.
class Layers(
        private val record: Recorder,
        private val font: (Int) -> Font? = { null }
) {
    // The owner of every node: entries are created by node or set and removed only in flush.
    private val layers = HashMap<Int, Layer>()
    // Cached result of nodes(); set to null on every add or removal so the next call rebuilds it.
    private var snapshot: Map<Int, RenderNode>? = null
    // sample and startsAfter subtract this from now and divide by 1e9, so track times are seconds
    // when now is in nanoseconds.
    private var origin = 0L

    // Told whenever a layer's node moves.
    var origins: PaintedOrigins? = null

    // Whether a row is shown: a live dash animation repaints only in shown rows.
    interface RowShows { fun shows(row: Int): Boolean }
    // When null, every row counts as shown; row 0 is always repainted regardless.
    var rowShows: RowShows? = null

    // Ids queued by free, released in flush.
    private val freeing = ArrayList<Int>()

    // Its end gives the index where colors and contents resume after the op at i.
    private val structure = Structure()

    // The sampled values of one layer: 0-5 from the base, 6-16 unset unless a
    // track sets them, 17 the vertical scale.
    private val sampled = FloatArray(18)

    // True while again records; layers that need a replay meanwhile wait in lost.
    private var recording = false
    // Filled by drawn while recording is true and emptied in order by again.
    private val lost = ArrayList<Layer>()

    // Shared by every recolor call; color, text size and skew are overwritten before each run is
    // drawn.
    private val runPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Returns the existing node, or creates a layer and drops the cached snapshot so nodes() sees
    // the new id.
    fun node(id: Int): RenderNode {
        layers[id]?.let { return it.node }
        // A fresh layer spans 16384 px square, unclipped.
        val node = RenderNode("exact layer")
        // The same unbounded placement that place(id, null) restores.
        node.setPosition(0, 0, 16384, 16384)
        node.setClipToBounds(false)
        layers[id] = Layer(node)
        snapshot = null
        return node
    }

    // The id-to-node map, rebuilt only after a layer is added or freed;
    // callers must not mutate it.
    fun nodes(): Map<Int, RenderNode> = snapshot ?: layers.mapValues { it.value.node }.also {
        snapshot = it
    }

    // Only queues the id: the layer stays usable until flush, and queuing the same id twice is
    // harmless.
    fun free(id: Int) {
        freeing.add(id)
    }

    // Release the queued ids and report each released one to og.
    fun flush(og: (Int) -> Unit) {
        for (id in freeing) {
            // Unknown or already removed ids are skipped, so og runs once per layer actually
            // removed.
            val layer = layers.remove(id) ?: continue
            layer.node.discardDisplayList()
            snapshot = null
            og.invoke(id)
        }
        // Cleared after the loop, so each flush handles only the ids queued since the last one.
        freeing.clear()
    }

    // Per-id state: the node, copies of the header, and caches of the last values written to the
    // node so sample calls a setter only on change; the NaN caches compare unequal to anything,
    // forcing the first write.
    class Layer(val node: RenderNode) {
        val ts = Matrix()
        // The base values the animation tracks override.
        val base = FloatArray(8)
        /**
         * Read from header words 6 and 7 in set; sample maps this point through m to get the node
         * pivot.
         */
        var px = 0f
        var py = 0f
        var tracks: Array<Track> = emptyArray()
        // nativeIds and children walked by natives; ops replayed when the
        // display list is missing.
        var nativeIds: IntArray = IntArray(0)
        var children: IntArray = IntArray(0)
        /**
         * A copy of the words after the header; sample patches dash and color words in place
         * before replaying them.
         */
        var ops: IntArray? = null
        /**
         * Index into ops of the dash phase word, or -1 when there is none.
         */
        var dashAt = -1
        /**
         * The phase last written into ops; NaN after set or tracks so the next sample writes it.
         */
        var phase = Float.NaN
        /**
         * Zero means the dash is repainted whatever rowShows reports.
         */
        var row = 0
        /**
         * A flat layer is never promoted to a compositing layer.
         */
        var flat = false
        // Text that can be recolored without a replay: one drawGlyphs per run.
        var runs: Array<Run>? = null
        /**
         * Index into ops of each text op's color word; null when the header did not ask for color
         * scanning.
         */
        var glyphColors: IntArray? = null
        /**
         * textTarget is the first text op's recorded color, used while the color slots are unset;
         * textNow is the color last written.
         */
        var textTarget = 0
        var textNow = 0
        /**
         * Index of the first background op's color word, or -1.
         */
        var backgroundAt = -1
        var backgroundTarget = 0
        var backgroundNow = 0
        /**
         * Passed to every replay of this layer and replaced by set.
         */
        var memo = PathMemo()
        // Whether any track moves the node's transform.
        var turns = false
        // Whether the tracks have finished, so sample skips the layer.
        var settled = false
        // The layer's affine as set, row by row.
        val m = FloatArray(6)
        /**
         * The largest absolute scale the ops were last replayed at; only pixelated layers are
         * replayed when it changes.
         */
        var recordedScale = 1f
        var alpha = Float.NaN
        var pivX = Float.NaN
        var pivY = Float.NaN
        var tx = Float.NaN
        var ty = Float.NaN
        var rot = Float.NaN
        var sc = Float.NaN
        var scY = Float.NaN
        // Whether the node uses a compositing layer.
        var composited = false
        // Whether the ops draw pixelated content.
        var pixelated = false
        // The node's origin: zero, or the bounded rect's corner.
        var ox = 0f
        var oy = 0f
        // Whether the layer is bounded by a rect.
        var bounded = false
    }

    // values is a row-major 3x3 matrix from the preceding matrix op, and positions holds x,y
    // pairs, one pair per glyph id.
    class Run(val values: FloatArray, val font: Font,
            val size: Float, val skew: Float, val ids: IntArray, val positions: FloatArray) {
        val matrix = Matrix()
        /**
         * The origin matrix was last offset for; NaN forces the first build in recolor.
         */
        var ox = Float.NaN
        var oy = Float.NaN
    }

    // Records the layer, then any layers that lost their display list meanwhile.
    private fun again(layer: Layer, ints: IntArray) {
        // Set before replaying so a drawn call made during the replay queues its layer in lost
        // instead of nesting a recording.
        recording = true
        try {
            record.replay(layer.node, ints, layer.ox, layer.oy, layer.memo, layer.recordedScale)
            while (lost.isNotEmpty()) {
                // Taken first in, first out; replays here may add more layers, and the loop runs
                // until none remain.
                val l = lost.removeAt(0)
                val o = l.ops
                // A layer recorded since it was queued, or one with no ops, is skipped.
                if (o == null || l.node.hasDisplayList()) continue
                record.replay(l.node, o, l.ox, l.oy, l.memo, l.recordedScale)
            }
        } finally {
            // Runs even when a replay throws, so queued layers are dropped rather than left for a
            // later call.
            recording = false; lost.clear()
        }
    }

    // The color in slots at..at+3 as r g b a, or the fallback while any is unset.
    private fun argb(at: Int, fallback: Int): Int {
        // Each channel is rounded and clamped, so 300 gives 255 and -4 gives 0.
        fun channel(k: Int) = sampled[at + k].roundToInt().coerceIn(0, 255)
        if (sampled[at].isNaN() || sampled[at + 1].isNaN() || sampled[at + 2].isNaN() || sampled[at + 3].isNaN()) {
            return fallback
        }
        // Example: slots at..at+3 holding 255, 128, 0, 255 give 0xFFFF8000, with alpha from slot
        // at+3 in the top byte.
        return (channel(3) shl 24) or (channel(0) shl 16) or (channel(1) shl 8) or channel(2)
    }

    // Replaces the whole display list with glyph runs in one color; correct only because colors
    // sets runs when every op was a matrix or text op.
    private fun recolor(layer: Layer, runs: Array<Run>, color: Int) {
        val canvas = layer.node.beginRecording()
        runPaint.color = color
        for (run in runs) {
            // Re-offset the run's matrix when the layer's origin changed.
            if (run.ox != layer.ox || run.oy != layer.oy) {
                run.ox = layer.ox
                run.oy = layer.oy
                run.matrix.setValues(run.values)
                // The node sits at the bounded rect's corner, so content is drawn relative to that
                // corner.
                run.matrix.postTranslate(-layer.ox, -layer.oy)
            }
            canvas.setMatrix(run.matrix)
            runPaint.textSize = run.size
            runPaint.textSkewX = run.skew
            canvas.drawGlyphs(run.ids, 0, run.positions, 0, run.ids.size, run.font, runPaint)
        }
        layer.node.endRecording()
    }

    // Run once by set after it clears glyphColors, backgroundAt and runs; walks the ops once,
    // filling the color slots, the recorded colors, and the runs when they can replace a replay.
    private fun colors(layer: Layer) {
        // Collect the text runs and the color slots. Only matrix (1) and text
        // (9) ops keep the runs usable; anything else keeps exact replay.
        val ints = layer.ops ?: return
        val glyphs = ArrayList<Int>()
        val arranged = ArrayList<Run>()
        var complete = true
        // The latest matrix op; a text op seen before any matrix op makes the runs unusable.
        var matrix: FloatArray? = null
        val buffer = IntBuffer.wrap(ints)
        var i = 0
        while (i < ints.size) {
            val kind = ints[i]
            if (kind != 1 && kind != 9) complete = false
            when (kind) {
                1 -> {
                    // Words i+1..i+6 are read as a,b,c,d,e,f and laid out as rows [a c e], [b d
                    // f], [0 0 1], as set does; words 1,0,0,1,10,20 give a translation by 10,20.
                    matrix = floatArrayOf(
                            colorFloat(ints, i + 1), colorFloat(ints, i + 3), colorFloat(ints, i + 5),
                            colorFloat(ints, i + 2), colorFloat(ints, i + 4), colorFloat(ints, i + 6),
                            0f, 0f, 1f
                    )
                }

                // Only the first background op is recorded, and its word is the one sample
                // patches.
                2 -> if (layer.backgroundAt < 0) {
                    layer.backgroundTarget = ints[i + 1]
                    layer.backgroundNow = ints[i + 1]
                    layer.backgroundAt = i + 1
                }

                9 -> {
                    // The color slot is recorded even when no run can be built for this op.
                    glyphs.add(i + 3) // glyph-color slot
                    // Glyph k's id sits at word i+6+3k, with its x and y in the two words after
                    // it.
                    val count = ints[i + 5]
                    val font = this.font(ints[i + 1])
                    if (font != null && matrix != null) {
                        // A text op with no glyphs adds its color slot but no run, and leaves
                        // complete untouched.
                        if (count > 0) {
                            val size = colorFloat(ints, i + 2)
                            val skew = colorFloat(ints, i + 4)
                            val ids = IntArray(count) { ints[i + 6 + it * 3] }
                            // For index it the word is i+7+(it/2)*3+it%2: it 0 reads i+7, it 1
                            // reads i+8, it 2 reads i+10.
                            val positions = FloatArray(count * 2) { colorFloat(ints, i + 7 + it / 2 * 3 + it % 2) }
                            arranged.add(Run(matrix, font, size, skew, ids, positions))
                        }
                    } else complete = false
                }
            }

            // Step over the ops known here; any other op ends the walk.
            when (kind) {
                // An op outside these lists ends the walk; complete was already cleared for it
                // above.
                1, 2, 4, 5, 6, 7, 9, 19, 40, 49 -> {}

                45, 46, 47 -> {}
                else -> {
                    i = ints.size
                    continue
                }
            }
            i = structure.end(buffer, i)
        }
        if (glyphs.isNotEmpty()) {
            layer.glyphColors = glyphs.toIntArray()
            // Every recorded slot later gets the same color, and the first text op's color is the
            // fallback.
            layer.textTarget = ints[glyphs[0]]
            layer.textNow = layer.textTarget
        }
        // Runs are kept only when every op was usable and at least one run has glyphs.
        layer.runs = if (complete && arranged.isNotEmpty()) arranged.toTypedArray() else null
    }

    private fun colorFloat(ints: IntArray, index: Int) = Float.fromBits(ints[index])

    // Scans the ops for native ids (28), child layer ids (29) and a 49 op with argument 2, which
    // marks the layer pixelated; the flag is reset first so a new set can clear it.
    private fun contents(layer: Layer, buffer: IntBuffer, start: Int, limit: Int) {
        val native = ArrayList<Int>()
        val child = ArrayList<Int>()
        layer.pixelated = false
        var i = start
        while (i < limit) {
            when (buffer.get(i)) {
                28 -> {
                    native.add(buffer[i + 1])
                }

                29 -> child.add(buffer[i + 1])
                49 -> if (buffer[i + 1] == 2) layer.pixelated = true
            }
            i = structure.end(buffer, i)
        }
        layer.nativeIds = native.toIntArray()
        layer.children = child.toIntArray()
    }

    private fun readFloat(buffer: IntBuffer, base: Int, index: Int) = Float.fromBits(buffer[base + index])

    private fun trackF(buffer: IntBuffer, index: Int) = Float.fromBits(buffer[index]).toDouble()

    // Replaces all tracks of a layer, and unknown ids are ignored. Each track is 9 words (prop,
    // start, hold flag, hold, delay, duration, iterations, direction, fill), an easing, a keyframe
    // count, then per keyframe an offset, a value and an easing.
    fun tracks(id: Int, buffer: IntBuffer, offset: Int, length: Int) {
        val layer = layers[id] ?: return
        val parsed = ArrayList<Track>()
        var pos = offset

        // Reads a kind word, then its parameters: kind 1 reads four float words, kind 2 reads two
        // plain integers, and kind 3 reads a pair count then that many float pairs; other kinds
        // read nothing more.
        fun trackEasing(): Easing? = when (val ct = buffer.get(pos++)) {
            0 -> null
            1 -> Easing(ct, FloatArray(4) { trackF(buffer, pos + it).toFloat() }).also { pos += 4 }
            2 -> Easing(ct, floatArrayOf(buffer[pos].toFloat(), buffer[pos + 1].toFloat())).also { pos += 2 }
            3 -> {
                val n = buffer.get(pos++) * 2
                Easing(ct, FloatArray(n) { trackF(buffer, pos + it).toFloat() })
                        .also { pos += n }
            }

            else -> null
        }

        while (pos < offset + length) {
            val prop = buffer.get(pos)
            val start = trackF(buffer, pos + 1)
            // With the flag clear the hold is not stored; a held track is always sampled at its
            // fixed time.
            val holdable = buffer.get(pos + 2) != 0
            val hold = trackF(buffer, pos + 3)
            val delay = trackF(buffer, pos + 4)
            val duration = trackF(buffer, pos + 5)
            val iter = trackF(buffer, pos + 6)
            val dir = buffer.get(pos + 7)
            val fill = buffer.get(pos + 8)
            pos += 9
            val easing = trackEasing()
            val n = buffer.get(pos++)
            val offsets = DoubleArray(n)
            val values = FloatArray(n)
            val easings = arrayOfNulls<Easing>(n)
            for (j in 0 until n) {
                offsets[j] = trackF(buffer, pos); values[j] = trackF(buffer, pos + 1).toFloat()
                pos += 2; easings[j] = trackEasing()
            }
            parsed.add(
                    Track(
                            prop, start, if (holdable) hold else null, delay, duration, iter, dir, fill,
                            easing, offsets, values, easings
                    )
            )
        }
        layer.tracks = parsed.toTypedArray()
        // These are exactly the props that sample stores in the slots read by its transform block.
        layer.turns = layer.tracks.any {
            it.prop in 1..5 || it.prop == 7 || it.prop == 8 || it.prop == 17
        }
        // Forces the next sample to write the dash phase and to evaluate this layer even if it had
        // settled.
        layer.phase = Float.NaN
        layer.settled = false
    }

    // The animation clock's origin, from the low and high halves of a time.
    fun clock(lo: Int, hi: Int) {
        // lo is masked so its sign does not spread into the high half: lo -1 and hi 0 give
        // 4294967295.
        origin = (lo.toLong() and 0xFFFF_FFFFL) or (hi.toLong() shl 32)
    }

    // Evaluates every layer that has tracks and is not settled, writing changes to its node and
    // ops, and returns whether any track is still live.
    fun sample(now: Long): Boolean {
        val t = (now - origin) / 1e9
        var live = false
        for (layer in layers.values) {
            if (layer.tracks.isEmpty() || layer.settled) continue
            // Start from the base values; slots 6-16 stay NaN unless a track sets them.
            for (i in 0..5) sampled[i] = layer.base[i]
            for (i in 6..16) sampled[i] = Float.NaN
            // base[6] is not copied into a slot; it scales slot 6 when the dash phase is built.
            sampled[17] = layer.base[7]
            var active = false
            var moves = false
            for (track in layer.tracks) {
                // A held track reads its fixed time instead of the clock.
                val time = track.hold ?: (t - track.start)
                // Only scale tracks count as moving for the compositing layer.
                if (track.live(time)) {
                    // Held tracks are never live, so a layer whose tracks are all held settles
                    // after one pass.
                    active = true
                    if (track.prop == 3 || track.prop == 17) moves = true
                }
                val value = track.sample(time)
                if (value.isNaN()) continue
                // Prop 0 goes to slot 4 and props 1 to 4 to slots 0 to 3; props 5 to 17 use their
                // own slot, so prop 17 overrides base[7].
                when (track.prop) {
                    0 -> sampled[4] = value
                    1 -> sampled[0] = value
                    2 -> sampled[1] = value
                    3 -> sampled[2] = value
                    4 -> sampled[3] = value
                    5 -> sampled[5] = value
                    in 6..17 -> sampled[track.prop] = value
                }
            }
            // A layer marked settled here still gets its final values written in this pass.
            if (active) live = true else layer.settled = true

            val alpha = sampled[4].coerceIn(0f, 1f)
            if (alpha != layer.alpha) {
                layer.alpha = alpha; layer.node.setAlpha(alpha)
            }
            val ops = layer.ops
            // While tracks are live, a dash in a hidden row is not repainted.
            if (ops != null && layer.dashAt >= 0 && !sampled[6].isNaN()) {
                // The phase is slot 6 times base[6], stored into ops as raw float bits and
                // followed by a full replay.
                val next = sampled[6] * layer.base[6]
                val shows = rowShows
                if (next != layer.phase
                        && (!active || layer.row == 0 || shows == null || shows.shows(layer.row))) {
                    layer.phase = next
                    ops[layer.dashAt] = next.toRawBits()
                    again(layer, ops)
                }
            }
            if (ops != null
                    && (layer.glyphColors != null || layer.backgroundAt >= 0)
            ) {
                // Slots 9 to 12 give the text rgba and 13 to 16 the background rgba; while any of
                // them is NaN the recorded color is used.
                val text = argb(9, layer.textTarget)
                val backdrop = argb(13, layer.backgroundTarget)
                val converted = layer.runs
                if (text != layer.textNow || backdrop != layer.backgroundNow) {
                    layer.textNow = text
                    layer.backgroundNow = backdrop
                    for (slot in layer.glyphColors ?: IntArray(0)) ops[slot] = text
                    if (layer.backgroundAt >= 0) ops[layer.backgroundAt] = backdrop
                    // Runs allow a redraw of the glyphs alone; otherwise the patched ops are
                    // replayed in full.
                    if (converted != null) recolor(layer, converted, text) else again(layer, ops)
                }
            }

            if (layer.turns) {
                // Scale relative to base[5], then pivot and translation
                // through the layer's affine.
                val k = if (layer.base[5] > 0f) sampled[5] / layer.base[5] else 1f
                val s = sampled[2] * k
                val sy = sampled[17] * k
                val m = layer.m
                // The pivot is mapped through the full affine to absolute coordinates, then made
                // relative to the node origin when written.
                val pivXabs = m[0] * layer.px + m[1] * layer.py + m[2]
                val pivYabs = m[3] * layer.px + m[4] * layer.py + m[5]
                // A set slot 7 or 8 shifts the translation by its distance from the header pivot:
                // px 10, slot 7 at 25 and slot 0 at 0 give 15.
                val ox = sampled[0] + (if (sampled[7].isNaN()) 0f else sampled[7] - layer.px)
                val oy = sampled[1] + (if (sampled[8].isNaN()) 0f else sampled[8] - layer.py)
                // Only the linear part of m applies, because the offset is a displacement, not a
                // point.
                val tx = m[0] * ox + m[1] * oy
                val ty = m[3] * ox + m[4] * oy
                // Each node property is written only when it changed.
                if (pivXabs != layer.pivX || pivYabs != layer.pivY
                        || tx != layer.tx || ty != layer.ty
                        || sampled[3] != layer.rot || s != layer.sc || sy != layer.scY) {
                    // origins is told once per pass, before any setter runs.
                    origins?.moved(layer.node)
                }
                if (pivXabs != layer.pivX || pivYabs != layer.pivY) {
                    layer.pivX = pivXabs
                    layer.pivY = pivYabs
                    layer.node.setPivotX(pivXabs - layer.ox)
                    layer.node.setPivotY(pivYabs - layer.oy)
                }
                if (tx != layer.tx || ty != layer.ty) {
                    layer.tx = tx
                    layer.ty = ty
                    layer.node.setTranslationX(tx)
                    layer.node.setTranslationY(ty)
                }
                if (sampled[3] != layer.rot) {
                    layer.rot = sampled[3]
                    layer.node.setRotationZ(sampled[3])
                }
                if (s != layer.sc) {
                    layer.sc = s
                    layer.node.setScaleX(s)
                }
                if (sy != layer.scY) {
                    layer.scY = sy
                    layer.node.setScaleY(sy)
                }
                // Pixelated content is recorded again at each new scale.
                val size = max(abs(s), abs(sy))
                if (layer.pixelated && ops != null && size != layer.recordedScale) {
                    layer.recordedScale = size
                    again(layer, ops)
                }
            }
            // A compositing layer only while a bounded, non-flat,
            // non-pixelated layer is being scaled.
            val promote = moves && !layer.flat && layer.bounded && !layer.pixelated
            if (promote != layer.composited) {
                layer.composited = promote
                layer.node.setUseCompositingLayer(promote, null)
            }
        }
        return live
    }

    // True while any layer has tracks, even when all of them have settled.
    fun playing(): Boolean = layers.values.any { it.tracks.isNotEmpty() }

    // Whether a running track has yet to start.
    fun startsAfter(now: Long): Boolean {
        val t = (now - origin) / 1e9
        for (layer in layers.values) {
            if (layer.settled) continue
            for (track in layer.tracks) {
                // Held tracks never count, and start is compared in the same seconds as sample
                // uses.
                if (track.hold == null && track.start > t) return true
            }
        }
        return false
    }

    // The header is the affine as a,b,c,d,e,f in words 0 to 5, the pivot in 6 and 7, base values
    // in 8 to 15 and the dash slot in 16; ops start at word 17, and count includes those 17 header
    // words.
    fun set(id: Int, buffer: IntBuffer, start: Int, count: Int) {
        // Creates the layer if the id is new.
        node(id)
        val layer = layers[id]!!
        layer.ts.setValues(
                floatArrayOf(
                        readFloat(buffer, start, 0), readFloat(buffer, start, 2), readFloat(buffer, start, 4),
                        readFloat(buffer, start, 1), readFloat(buffer, start, 3), readFloat(buffer, start, 5),
                        0f, 0f, 1f
                )
        )
        layer.m[0] = readFloat(buffer, start, 0); layer.m[1] = readFloat(buffer, start, 2); layer.m[2] = readFloat(buffer, start, 4)
        layer.m[3] = readFloat(buffer, start, 1); layer.m[4] = readFloat(buffer, start, 3); layer.m[5] = readFloat(buffer, start, 5)
        // New header values can change the result, so a settled layer is evaluated again.
        layer.settled = false
        layer.px = readFloat(buffer, start, 6)
        layer.py = readFloat(buffer, start, 7)
        for (i in 0..7) layer.base[i] = readFloat(buffer, start, 8 + i)
        // The dash slot: -1 for none, -2 for none with recolorable text.
        val sampledDash = buffer.get(start + 16)
        layer.dashAt = when {
            sampledDash == -1 || sampledDash == -2 -> -1
            else -> sampledDash
        }
        contents(layer, buffer, start + 17, start + count)
        layer.recordedScale = 1f
        // Copied so the in-place patches made by sample never reach the caller's buffer.
        layer.ops = IntArray(count - 17) { buffer.get(start + 17 + it) }
        layer.glyphColors = null
        layer.backgroundAt = -1
        layer.runs = null
        // Without -2, glyphColors stays null and backgroundAt -1, so sample never patches colors
        // for this layer.
        if (sampledDash == -2) colors(layer)
        layer.memo = PathMemo()
        layer.phase = Float.NaN
        layer.node.discardDisplayList()
    }

    // The node of a layer, recorded again first if its display list is gone.
    fun drawn(id: Int): RenderNode? {
        val layer = layers[id] ?: return null
        val ops = layer.ops
        if (ops != null && !layer.node.hasDisplayList()) {
            // During a replay the layer waits in lost and is recorded before again returns.
            if (recording) lost.add(layer) else again(layer, ops)
        }
        return layer.node
    }

    fun flat(id: Int, flat: Boolean) {
        layers[id]?.flat = flat
    }

    // An unknown id is ignored, and row() then reports 0.
    fun inRow(id: Int, row: Int) {
        layers[id]?.let { it.row = row }
    }

    fun row(id: Int) = layers[id]?.row ?: 0

    // Positions the node at rect, or unbounded at the origin for null.
    fun place(id: Int, rect: Rect?) {
        val layer = layers[id] ?: return
        val node = layer.node
        // origins is told when bounded changes or the rect differs from the node's current bounds.
        if ((rect != null) != layer.bounded || rect != null && (rect.left != node.left
                        || rect.top != node.top || rect.right != node.right
                        || rect.bottom != node.bottom)) {
            origins?.moved(node)
        }
        if (rect == null) {
            node.setPosition(0, 0, 16384, 16384)
            node.setClipToBounds(false)
            layer.ox = 0f
            layer.oy = 0f
        } else {
            node.setPosition(rect)
            node.setClipToBounds(true)
            layer.ox = rect.left.toFloat()
            layer.oy = rect.top.toFloat()
        }
        layer.bounded = rect != null
        // The pivot written to the node depends on the origin, so clearing the cache makes the
        // next transform pass write it again.
        layer.pivX = Float.NaN
        layer.pivY = Float.NaN
    }

    // Maps f through the layer's node matrix, about the layer's origin.
    fun mapShared(id: Int, f: RectF) {
        val node = layers[id] ?: return
        val transform = Matrix()
        node.node.getMatrix(transform)
        // The node matrix acts in coordinates relative to its origin: with origin 100,50 and a 2x
        // scale about 0,0, a rect at 110 maps to 120.
        f.offset(-node.ox, -node.oy)
        transform.mapRect(f)
        f.offset(node.ox, node.oy)
    }

    // The layer's origin, or zero for an unknown id.
    fun originX(id: Int) = layers[id]?.ox ?: 0f

    fun originY(id: Int) = layers[id]?.oy ?: 0f

    // The node's alpha, or 1 for an unknown id.
    fun sharedOpacity(id: Int) = layers[id]?.node?.alpha ?: 1f

    // Reports each native id of a layer and of its children, depth first.
    fun natives(id: Int, sg: (Int, Int) -> Unit) {
        val layer = layers[id] ?: return
        for (child in layer.nativeIds) sg.invoke(id, child)
        // sg receives the holding layer's id with each native id; unknown child ids end their
        // branch.
        for (child in layer.children) natives(child, sg)
    }

    // An easing's parameters: kind 1 = [x1,y1,x2,y2], kind 2 = [n,jump],
    // kind 3 = [t0,v0,t1,v1,...].
    class Easing(val kind: Int, val p: FloatArray)

    // Times are seconds on the clock sample uses; prop picks the sampled slot and fill is a bit
    // set.
    class Track(
            val prop: Int,
            val start: Double,
            val hold: Double?,
            val delay: Double,
            val duration: Double,
            val iterations: Double,
            val direction: Int,
            val fill: Int,
            val easing: Easing?,
            val offsets: DoubleArray,
            val values: FloatArray,
            val easings: Array<Easing?>
    ) {
        /**
         * The total active time: zero when either factor is zero and infinite for infinite
         * iterations.
         */
        val active = if (duration == 0.0 || iterations == 0.0) 0.0 else duration * iterations

        // The last moment this track still moves, clamped at zero.
        val end = maxOf(delay + active, 0.0)

        /**
         * Counts the delay as live too, so a track waiting to start keeps its layer unsettled.
         */
        fun live(time: Double) = hold == null && time <= end

        /**
         * Picks the segment starting at the last offset not above the given one, excluding the
         * final keyframe; offsets 0, 0.5, 1 at 0.7 give segment 1 with local progress 0.4.
         */
        private fun valueAt(offset: Double): Float {
            var i = 0
            for (j in offsets.indices) if (offsets[j] <= offset && j + 1 < offsets.size) i = j
            if (offset >= 1.0) {
                i = maxOf(offsets.size - 2, 0)
                while (i > 0 && offsets[i] >= 1.0) i--
            }
            val j = minOf(i + 1, offsets.size - 1)
            val span = offsets[j] - offsets[i]
            // Keyframes sharing an offset make a jump instead of a division by zero.
            if (span <= 0.0) return if (offset >= offsets[j]) values[j] else values[i]
            // A keyframe's own easing wins over the track easing.
            val local = progress(easings[i] ?: easing, (offset - offsets[i]) / span)
            return (values[i] + (values[j] - values[i]) * local).toFloat()
        }

        /**
         * Splits time into before, active and after phases; fill bit 2 gives a value before the
         * active time and bit 1 after it, otherwise NaN, which leaves the slot at its base value.
         */
        fun sample(t: Double): Float {
            if (t.isNaN()) return Float.NaN
            // Shadows the field: this is where the before phase ends.
            val end = minOf(delay, this.end).coerceAtLeast(0.0)
            val last = minOf(delay + active, this.end).coerceAtLeast(0.0)
            val phase = when {
                t < end -> 0
                t < last -> 1
                else -> 2
            }
            val local = when (phase) {
                0 -> if (fill and 2 != 0) (t - delay).coerceAtLeast(0.0) else return Float.NaN
                1 -> t - delay
                else -> if (fill and 1 != 0) minOf(t - delay, active).coerceAtLeast(0.0) else return Float.NaN
            }
            val prog = if (duration == 0.0) if (phase == 0) 0.0 else iterations else local / duration
            var frac = if (prog.isInfinite()) 0.0 else prog % 1.0
            // The end of a finished iteration reads as its full progress.
            if (frac == 0.0 && phase != 0 && local == active && iterations != 0.0) frac = 1.0
            val count = if (phase == 2 && iterations.isInfinite()) {
                Double.POSITIVE_INFINITY
            } else {
                // A fraction raised to 1 still belongs to the iteration just completed, hence the
                // subtraction.
                floor(prog) - (if (frac == 1.0) 1.0 else 0.0)
            }
            val odd = !count.isInfinite() && Math.floorMod(count.toLong(), 2L) == 1L
            // Direction 0 plays forward and 1 backward; 2 reverses odd iterations and any other
            // value reverses even ones.
            val reverse = when (direction) {
                0 -> false
                1 -> true
                2 -> odd
                else -> !odd
            }
            return valueAt(if (reverse) 1.0 - frac else frac)
        }
    }

    companion object {
        const val HEADER_WORDS = 17

        /**
         * Clamps progress into 0..1 first; a null or unknown easing is linear.
         */
        private fun progress(easing: Easing?, dt: Double): Double {
            val t = dt.coerceIn(0.0, 1.0)
            if (easing == null) return t

            return when (easing.kind) {
                1 -> bezier(
                        easing.p[0].toDouble(),
                        easing.p[1].toDouble(),
                        easing.p[2].toDouble(),
                        easing.p[3].toDouble(),
                        t
                )

                2 -> steps(easing.p[0].toInt(), easing.p[1].toInt(), t)
                3 -> piecewise(easing.p, t)
                else -> t // linear, the default
            }
        }

        /**
         * The curve runs from 0,0 to 1,1 through x1,y1 and x2,y2: u is found so the x coordinate
         * equals x, then its y is returned, with up to eight Newton steps from u = x and up to 64
         * halvings.
         */
        private fun bezier(x1: Double, y1: Double, x2: Double, y2: Double, x: Double): Double {
            // Solve x(u) = x by Newton's method, falling back to bisection.
            if (x <= 0.0) return 0.0
            if (x >= 1.0) return 1.0
            var u = x
            var solved = false
            for (i in 0 until 8) {
                val error = axis(x1, x2, u) - x
                if (abs(error) < 1e-7) {
                    solved = true
                    break
                }
                val d = slope(x1, x2, u)
                if (abs(d) < 1e-6) break
                u -= error / d
            }
            if (!solved) {
                u = x
                var lo = 0.0
                var hi = 1.0
                var i = 0
                while (i < 64 && hi - lo > 1e-7) {
                    if (axis(x1, x2, u) < x) lo = u else hi = u
                    u = (lo + hi) * 0.5
                    i++
                }
            }
            return axis(y1, y2, u)
        }

        /**
         * One coordinate of the cubic Bezier whose end points are 0 and 1.
         */
        private fun axis(p1: Double, p2: Double, t: Double): Double = 3.0 * (1.0 - t) * (1.0 - t) * t * p1 + 3.0 * (1.0 - t) * t * t * p2 + t * t * t

        /**
         * The derivative of axis with respect to t, used as the Newton step's slope.
         */
        private fun slope(p1: Double, p2: Double, t: Double): Double = (1.0 - p2) * (3.0 * t * t) + ((p2 - p1) * (6.0 * (1.0 - t) * t) + 3.0 * (1.0 - t) * (1.0 - t) * p1)

        /**
         * jumpStart 0 adds a step at the start, 1 only at the end, 2 has n-1 jumps and 3 has n+1;
         * n 4 at t 0.6 gives 0.5 for 1 and 0.6 for 3.
         */
        private fun steps(n: Int, jumpStart: Int, t: Double): Double {
            // CSS steps() jump counts follow the specification.
            var current = floor(t * n)
            if (jumpStart == 0 || jumpStart == 3) current += 1
            if (current < 0) current = 0.0
            val jumps = if (jumpStart == 2) n - 1 else if (jumpStart == 3) n + 1 else n
            if (current > jumps) current = jumps.toDouble()
            return current / jumps
        }

        /**
         * points holds t,value pairs sorted by t; with 0,0 0.5,0.8 1,1 a t of 0.25 falls in the
         * first segment and gives 0.4.
         */
        internal fun piecewise(points: FloatArray, t: Double): Double {
            val n = points.size / 2
            if (n == 0) return t
            if (n == 1) return points[1].toDouble()
            // A stop at exactly t wins, the last such stop first.
            for (stop in n - 1 downTo 0) {
                if (t == points[stop * 2].toDouble()) return points[stop * 2 + 1].toDouble()
            }
            var next = 1
            // A t outside the stops extends the first or last segment's line.
            while (next < n - 1 && points[next * 2] <= t) next++
            val t0 = points[next * 2 - 2].toDouble()
            val v0 = points[next * 2 - 1].toDouble()
            val t1 = points[next * 2].toDouble()
            val v1 = points[next * 2 + 1].toDouble()
            if (t1 == t0) return v1
            return (t - t0) * (v1 - v0) / (t1 - t0) + v0
        }
    }
}
