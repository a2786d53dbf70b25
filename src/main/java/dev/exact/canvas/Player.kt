/*
 * Replays a range of int-encoded drawing ops into a Canvas (usually the RecordingCanvas of a
 * RenderNode). Floats travel as raw int bits. Op lengths come from Structure.end, so an op the
 * player does not draw is still stepped over exactly. Op 1 and op 48 replace the matrix relative to
 * the replay's origin (ox, oy), which is subtracted so a bounded node's content starts at its
 * top-left; ops 17 and 55 draw row nodes in device space, ignoring the current matrix. Pictures,
 * fonts, child layers, rows and shared elements are looked up through the functions the reader
 * gives.
 */
@file:JvmName("Players")

package dev.exact.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.RenderNode
import android.graphics.Shader
import android.graphics.fonts.Font
import java.nio.IntBuffer

// The image path of Owner.makePictures; the body stays in PlayerKt.java.
internal fun makePicture(id: Int, width: Int, height: Int, api28: Boolean): Bitmap =
    PlayerKt.makePicture(id, width, height, api28)

class Player(
    // Picture id and the size it is drawn at, to its bitmap (ExactView.picture).
    private val pictures: (Int, Int, Int) -> Bitmap?,
    // Font id to the font built from its op 41 record.
    private val fonts: (Int) -> Font?,
    // Child layer id to its node (op 29); negative ids are slots.
    private val layer: (Int) -> RenderNode?,
    // Row id to its node (ops 17 and 55).
    private val row: (Int) -> RenderNode?,
    // Re-records a row node that lost its display list before it is drawn.
    private val rows: RowDrawings? = null,
    // Group id to the node its content is recorded in; null draws the group's ops inline.
    private val group: (Int) -> RenderNode? = { null },
    // Native element id to the node its view is drawn through (op 28); null paints nothing.
    private val native: (Int) -> RenderNode? = { null },
    // Paints the text field with the id of op 23 (Fields.paint).
    private val field: (Canvas, Int) -> Unit = { _, _ -> },
    // Shared-element key to the slot node that draws the element in place (op 51).
    private val element: (Long) -> RenderNode? = { null },
) {
    // Told where each native element's node is painted.
    var origins: PaintedOrigins? = null
    private val structure = Structure()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Replaced for each replay and put back after it, since drawing a row or a layer may replay
    // into another node meanwhile.
    private var base = Matrix()
    private var matrix = Matrix()
    private val values = FloatArray(9)
    private val shaderMatrix = Matrix()
    private val shaderValues = FloatArray(9)
    private val rect = RectF()
    private val src = RectF()
    private val path = Path()
    private val radii = FloatArray(8)
    // The gradient of the last op 43, used by the next fill.
    private var shader: Shader? = null

    private fun IntBuffer.f(index: Int) = Float.fromBits(get(index))

    // Reads the path at `at` into out; returns the index just past it and whether it closes.
    private fun readPath(buffer: IntBuffer, at: Int, out: Path): Int {
        out.rewind()
        var i = at
        val count = buffer.get(i++)
        repeat(count) {
            when (buffer.get(i++)) {
                0 -> { out.moveTo(buffer.f(i), buffer.f(i + 1)); i += 2 }
                1 -> { out.lineTo(buffer.f(i), buffer.f(i + 1)); i += 2 }
                2 -> {
                    out.cubicTo(buffer.f(i), buffer.f(i + 1), buffer.f(i + 2), buffer.f(i + 3), buffer.f(i + 4), buffer.f(i + 5))
                    i += 6
                }
                else -> out.close()
            }
        }
        return i
    }

    // The index just past the end op that closes the group whose content starts at `from`.
    private fun pastGroup(buffer: IntBuffer, from: Int, end: Int): Int {
        var i = from
        var depth = 0
        while (i < end) {
            val op = buffer.get(i)
            i = structure.end(buffer, i)
            if (op == 20) depth++
            else if (op == 21) {
                if (depth == 0) return i
                depth--
            }
        }
        return end
    }

    // Radii as x, y pairs clockwise from top-left, starting at `at`.
    private fun readRadii(buffer: IntBuffer, at: Int): FloatArray {
        for (k in 0 until 8) radii[k] = buffer.f(at + k)
        return radii
    }

    // x, y, width, height at `at`.
    private fun readRect(buffer: IntBuffer, at: Int, out: RectF): RectF {
        val x = buffer.f(at)
        val y = buffer.f(at + 1)
        out.set(x, y, x + buffer.f(at + 2), y + buffer.f(at + 3))
        return out
    }

    private fun roundRect(out: Path, bounds: RectF, radii: FloatArray): Path {
        out.rewind()
        out.addRoundRect(bounds, radii, Path.Direction.CW)
        return out
    }

    private fun affine(buffer: IntBuffer, at: Int, out: Matrix) {
        // a, b, c, d, e, f laid out as [a c e; b d f; 0 0 1].
        values[0] = buffer.f(at); values[3] = buffer.f(at + 1)
        values[1] = buffer.f(at + 2); values[4] = buffer.f(at + 3)
        values[2] = buffer.f(at + 4); values[5] = buffer.f(at + 5)
        values[6] = 0f; values[7] = 0f; values[8] = 1f
        out.setValues(values)
    }

    // The fill paint with the colour word, taking a pending gradient.
    private fun filled(color: Int): Paint {
        fill.color = color
        fill.shader = shader
        shader = null
        return fill
    }

    private fun drawRow(canvas: Canvas, id: Int, through: Matrix?) {
        drawNode(canvas, row(id) ?: return, through)
    }

    // Draws a row or group node in the replay's own space, ignoring the current matrix.
    private fun drawNode(canvas: Canvas, node: RenderNode, through: Matrix?) {
        // A software canvas cannot draw render nodes.
        if (!canvas.isHardwareAccelerated) return
        rows?.drawn(node)
        canvas.save()
        canvas.setMatrix(base)
        if (through != null) canvas.concat(through)
        canvas.drawRenderNode(node)
        canvas.restore()
    }

    private fun drawPicture(canvas: Canvas, id: Int, source: RectF?, dst: RectF, clip: FloatArray?) {
        val w = dst.width().toInt()
        val h = dst.height().toInt()
        if (w <= 0 || h <= 0) return
        val bitmap = pictures(id, w, h) ?: return
        if (clip != null) {
            canvas.save()
            canvas.clipPath(roundRect(path, dst, clip))
        }
        if (source != null && source.width() > 0f && source.height() > 0f) {
            val s = android.graphics.Rect(source.left.toInt(), source.top.toInt(), source.right.toInt(), source.bottom.toInt())
            canvas.drawBitmap(bitmap, s, dst, bitmapPaint)
        } else {
            canvas.drawBitmap(bitmap, null, dst, bitmapPaint)
        }
        if (clip != null) canvas.restore()
    }

    // Polyline: n points, then a rect and eight words: colour, width (f), cap, join.
    private fun drawPolyline(canvas: Canvas, buffer: IntBuffer, at: Int) {
        val n = buffer.get(at + 1)
        if (n < 2) return
        val tail = at + 2 + n * 2 + 4
        stroke.color = buffer.get(tail)
        stroke.strokeWidth = buffer.f(tail + 1)
        stroke.strokeCap = if (buffer.get(tail + 2) == 1) Paint.Cap.ROUND else Paint.Cap.BUTT
        stroke.strokeJoin = if (buffer.get(tail + 3) == 1) Paint.Join.ROUND else Paint.Join.MITER
        stroke.pathEffect = null
        stroke.shader = null
        path.rewind()
        path.moveTo(buffer.f(at + 2), buffer.f(at + 3))
        for (k in 1 until n) path.lineTo(buffer.f(at + 2 + k * 2), buffer.f(at + 3 + k * 2))
        if (Polylines.mesh || !Icons.on) {
            canvas.drawPath(path, stroke)
            return
        }
        // PowerVR: small icon strokes are drawn once into a cached bitmap.
        val bounds = readRect(buffer, at + 2 + n * 2, rect)
        val w = bounds.width().toInt()
        val h = bounds.height().toInt()
        if (w <= 0 || h <= 0 || w > Icons.MAX || h > Icons.MAX) {
            canvas.drawPath(path, stroke)
            return
        }
        var a = 17L
        var b = 31L
        for (k in at + 1 until tail + 4) {
            a = a * 31 + buffer.get(k)
            b = b * 131 + (buffer.get(k).toLong() xor (k - at).toLong())
        }
        val key = Icons.Key(a, b, n)
        val entry = Icons.map[key] ?: run {
            val bitmap = Bitmap.createBitmap(w + 2, h + 2, Bitmap.Config.ARGB_8888)
            val c = Canvas(bitmap)
            c.translate(1f - bounds.left, 1f - bounds.top)
            c.drawPath(path, stroke)
            Icons.Entry(bitmap, bounds.left - 1f, bounds.top - 1f).also {
                if (Icons.map.size >= Icons.CAP) Icons.map.clear()
                Icons.map[key] = it
            }
        }
        canvas.drawBitmap(entry.bmp, entry.dx, entry.dy, bitmapPaint)
    }

    // Stroke path: +1 colour, +2 scale (f), +3 dash length (f, 0 for solid), +4 dash phase (f),
    // +5 width (f), then the path. The parsed path is kept in memo for the dash re-replays.
    private fun drawStroke(canvas: Canvas, buffer: IntBuffer, at: Int, memo: PathMemo?) {
        val scale = buffer.f(at + 2)
        val dash = buffer.f(at + 3)
        val phase = buffer.f(at + 4)
        stroke.color = buffer.get(at + 1)
        stroke.strokeWidth = buffer.f(at + 5) * (if (scale > 0f) scale else 1f)
        stroke.strokeCap = Paint.Cap.ROUND
        stroke.strokeJoin = Paint.Join.ROUND
        stroke.shader = shader
        shader = null
        stroke.pathEffect = if (dash > 0f) DashPathEffect(floatArrayOf(dash, dash), phase) else null
        val p = if (memo != null) {
            if (memo.at != at) {
                val end = readPath(buffer, at + 6, memo.path)
                memo.at = at
                memo.end = end
                memo.measure.setPath(memo.path, false)
                memo.length = memo.measure.length
                // Counts the contours and whether the last segment closes one.
                var moves = 0
                var closes = false
                var i = at + 7
                repeat(buffer.get(at + 6)) {
                    val tag = buffer.get(i++)
                    closes = tag !in 0..2
                    when (tag) {
                        0 -> { moves++; i += 2 }
                        1 -> i += 2
                        2 -> i += 6
                    }
                }
                memo.moves = moves
                memo.closes = closes
            }
            memo.path
        } else {
            readPath(buffer, at + 6, path)
            path
        }
        canvas.drawPath(p, stroke)
        stroke.pathEffect = null
    }

    /**
     * Draws [start, end) of buffer into canvas. (ox, oy) is the replay's origin, subtracted from
     * every position; memo caches a dashed stroke's path; scale is the pixel scale the content is
     * recorded at; node is the node being recorded, if any.
     */
    fun replay(
        canvas: Canvas,
        buffer: IntBuffer,
        start: Int,
        end: Int,
        ox: Float = 0f,
        oy: Float = 0f,
        memo: PathMemo? = null,
        scale: Float = 1f,
        node: RenderNode? = null,
    ) {
        val outerBase = base
        val outerMatrix = matrix
        val outerShader = shader
        val outerFilter = bitmapPaint.isFilterBitmap
        base = Matrix()
        matrix = Matrix()
        shader = null
        bitmapPaint.isFilterBitmap = true
        val saves = canvas.save()
        // The canvas's own matrix, for example the view's place on a software canvas.
        @Suppress("DEPRECATION")
        canvas.getMatrix(base)
        base.preTranslate(-ox, -oy)
        canvas.setMatrix(base)
        var i = start
        try {
            while (i < end) {
                val op = buffer.get(i)
                val next = structure.end(buffer, i)
                when (op) {
                    1 -> {
                        affine(buffer, i + 1, matrix)
                        matrix.postConcat(base)
                        canvas.setMatrix(matrix)
                    }
                    2 -> {
                        val r = readRect(buffer, i + 2, rect)
                        canvas.drawPath(roundRect(path, r, readRadii(buffer, i + 6)), filled(buffer.get(i + 1)))
                    }
                    3 -> {
                        readPath(buffer, i + 3, path)
                        path.fillType = if (buffer.get(i + 2) == 1) Path.FillType.EVEN_ODD else Path.FillType.WINDING
                        canvas.drawPath(path, filled(buffer.get(i + 1)))
                    }
                    4 -> {
                        canvas.save()
                        canvas.clipPath(roundRect(path, readRect(buffer, i + 1, rect), readRadii(buffer, i + 5)))
                    }
                    5 -> {
                        canvas.save()
                        readPath(buffer, i + 2, path)
                        canvas.clipPath(path)
                    }
                    6 -> if (canvas.saveCount > saves) canvas.restore()
                    7, 46 -> canvas.save()
                    8 -> drawPicture(canvas, buffer.get(i + 1), null, readRect(buffer, i + 2, rect), null)
                    9 -> {
                        val font = fonts(buffer.get(i + 1))
                        val count = buffer.get(i + 5)
                        if (font != null && count > 0) {
                            text.textSize = buffer.f(i + 2)
                            text.color = buffer.get(i + 3)
                            text.textSkewX = buffer.f(i + 4)
                            val ids = IntArray(count) { buffer.get(i + 6 + it * 3) }
                            val positions = FloatArray(count * 2) { buffer.f(i + 7 + it / 2 * 3 + it % 2) }
                            canvas.drawGlyphs(ids, 0, positions, 0, count, font, text)
                        }
                    }
                    13 -> drawStroke(canvas, buffer, i, memo)
                    14 -> {
                        val source = readRect(buffer, i + 2, src)
                        drawPicture(canvas, buffer.get(i + 1), source, readRect(buffer, i + 6, rect), readRadii(buffer, i + 10))
                    }
                    17 -> {
                        matrix.setTranslate(buffer.f(i + 2), buffer.f(i + 3))
                        drawRow(canvas, buffer.get(i + 1), matrix)
                    }
                    27 -> {
                        // A border: the rounded rect's outline, one pixel at the recorded scale.
                        stroke.color = buffer.get(i + 1)
                        stroke.strokeWidth = 1f / (if (scale > 0f) scale else 1f)
                        stroke.pathEffect = null
                        stroke.shader = null
                        val r = readRect(buffer, i + 2, rect)
                        r.inset(stroke.strokeWidth / 2f, stroke.strokeWidth / 2f)
                        canvas.drawPath(roundRect(path, r, readRadii(buffer, i + 6)), stroke)
                    }
                    // A text field, drawn by id: its place and size come from the field list.
                    23 -> field(canvas, buffer.get(i + 1))
                    29 -> if (canvas.isHardwareAccelerated) {
                        layer(buffer.get(i + 1))?.let { canvas.drawRenderNode(it) }
                    }
                    28 -> native(buffer.get(i + 1))?.let { contents ->
                        // The element's node spans its rect, painted under the canvas's matrix
                        // and clip, both in this canvas's space.
                        val r = readRect(buffer, i + 3, rect)
                        contents.setPosition(0, 0, kotlin.math.ceil(r.width()).toInt(), kotlin.math.ceil(r.height()).toInt())
                        val placed = Matrix()
                        @Suppress("DEPRECATION")
                        canvas.getMatrix(placed)
                        val clip = RectF(canvas.clipBounds)
                        placed.mapRect(clip)
                        placed.preTranslate(r.left, r.top)
                        origins?.painted(contents, placed, clip)
                    }
                    40 -> {
                        shadowPaint.color = buffer.get(i + 1)
                        val bounds = RectF(readRect(buffer, i + 3, rect))
                        Shadows.draw(canvas, shadowPaint, bounds, readRadii(buffer, i + 7).copyOf(), buffer.f(i + 2), scale)
                    }
                    42 -> drawPolyline(canvas, buffer, i)
                    43 -> shader = Shaders.read(buffer, i, shaderMatrix, shaderValues)
                    20 -> {
                        // A software canvas draws the group's ops inline.
                        val node = if (canvas.isHardwareAccelerated) group(buffer.get(i + 1)) else null
                        if (node != null) {
                            drawNode(canvas, node, null)
                            i = pastGroup(buffer, next, end)
                            continue
                        }
                    }
                    45 -> {
                        // The payload's first word is an opacity below 1 for a layer; otherwise
                        // a plain save.
                        val alpha = buffer.f(i + 2)
                        if (buffer.get(i + 1) > 0 && alpha >= 0f && alpha < 1f) {
                            canvas.saveLayerAlpha(null, (alpha * 255f).toInt())
                        } else canvas.save()
                    }
                    48 -> {
                        for (k in 0 until 9) values[k] = buffer.f(i + 1 + k)
                        matrix.setValues(values)
                        matrix.postConcat(base)
                        canvas.setMatrix(matrix)
                    }
                    49 -> bitmapPaint.isFilterBitmap = buffer.get(i + 1) != 2
                    55 -> {
                        affine(buffer, i + 2, matrix)
                        drawRow(canvas, buffer.get(i + 1), matrix)
                    }
                    // A shared element, where its record stands; its slot node hides it while it
                    // flies. A software canvas cannot draw render nodes.
                    51 -> if (canvas.isHardwareAccelerated) {
                        element(SharedElements.key(buffer, i + 2))?.let { canvas.drawRenderNode(it) }
                    }
                    // Definitions, markers, groups and payloads draw nothing here.
                    else -> {}
                }
                i = next
            }
        } finally {
            fill.shader = null
            canvas.restoreToCount(saves)
            base = outerBase
            matrix = outerMatrix
            shader = outerShader
            bitmapPaint.isFilterBitmap = outerFilter
        }
    }

    // Draws [start, end) so that the content's point (ox, oy) lands at the box's top-left.
    fun replayAt(canvas: Canvas, buffer: IntBuffer, start: Int, end: Int, ox: Float, oy: Float, node: RenderNode) =
        replay(canvas, buffer, start, end, ox, oy, node = node)
}
