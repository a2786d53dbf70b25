/*
 * Computes a conservative device-space bounding box for a run of int-encoded drawing commands.
 * measure walks the ints from start to end and switches on each opcode. Drawing commands pass a
 * rectangle to add, which maps it through the current matrix, clips it against the top of the clip
 * stack and unions it into out. path decodes embedded point lists. The matrix, clip stack and
 * scratch rects are fields reused by every call, so one instance measures one stream at a time.
 */
package dev.exact.canvas

import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.RenderNode
import unnamed.ResultCallback
import java.nio.IntBuffer

/**
 * Measures a recording's ink bounds from its encoded command ranges.
 */
public class Bounds {
    /**
     * Resolves a node id for commands 17 and 55. The default returns null, so any stream
     * containing those commands makes measure return false until this is replaced.
     */
    public var row: ResultCallback<Int, RenderNode?> = ResultCallback<Int, RenderNode?> { null }

    /**
     * Current transform for local-space rectangles. Commands 1 and 48 replace it outright rather
     * than concatenating onto it.
     */
    private val matrix = Matrix()
    private val through = Matrix()
    /**
     * Row-major 3x3 buffer for Matrix.setValues. Commands 1 and 55 read six operands column by
     * column, so operands a, b, c, d, e, f land at indices 0, 3, 1, 4, 2, 5.
     */
    private val values = FloatArray(9)
    private val scratchRect = RectF()
    /**
     * Clip stack in device space. The last entry is the active clip, null means unclipped at that
     * level, and an empty rect makes add drop everything.
     */
    private val clips = ArrayList<RectF?>()
    private val points = FloatArray(2)
    private val local = RectF()

    // Commands store their float operands as raw int bits.
    private fun IntBuffer.toFloat(index: Int): Float = Float.fromBits(this[index])

    // Bounds of the encoded path starting at [start]; returns the offset just after it.
    private fun path(buffer: IntBuffer, start: Int, out: RectF): Int {
        var offset = start
        // Starts inverted so the first point sets all four edges. With no points, left stays above
        // right, which callers test with left <= right.
        out.set(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        val count = buffer[offset++]
        repeat(count) {
            when (buffer[offset++]) {
                0, 1 -> {
                    include(out, buffer.toFloat(offset), buffer.toFloat(offset + 1))
                    offset += 2
                }
                2 -> {
                    // Type 2 carries three points in six ints, and every one of them is included.
                    repeat(3) { include(out, buffer.toFloat(offset + it * 2), buffer.toFloat(offset + 1 + it * 2)) }
                    offset += 6
                }
            }
        }
        return offset
    }

    /**
     * Orders the corners so reversed edges still work, e.g. left 10 and right 4 become 4..10. It
     * then maps the rect to device space unless deviceSpace is set, clips it and unions it into
     * dst.
     */
    private fun add(dst: RectF, left: Float, top: Float, right: Float, bottom: Float, deviceSpace: Boolean = false) {
        scratchRect.set(minOf(left, right), minOf(top, bottom), maxOf(left, right), maxOf(top, bottom))
        if (!deviceSpace) matrix.mapRect(scratchRect)
        // intersect trims scratchRect to the clip in place and returns false when they do not
        // overlap, in which case nothing is added.
        clips.lastOrNull()?.let { if (!scratchRect.intersect(it)) return }
        if (dst.isEmpty) dst.set(scratchRect)
        else dst.union(scratchRect)
    }

    // Returns false for an unknown command or a missing referenced render node rather than underestimating.
    public fun measure(buffer: IntBuffer, start: Int, end: Int, out: RectF, transform: Matrix? = null): Boolean {
        out.setEmpty()
        if (transform != null) matrix.set(transform) else matrix.reset()
        clips.clear()
        var i = start
        // Each branch must advance i by exactly its command's length, or the following ints are
        // read as opcodes. An unknown opcode returns false because its length, and so the rest of
        // the stream, cannot be decoded.
        while (i < end) {
            when (buffer[i]) {
                // Six floats fill the affine part of the matrix, replacing the current transform.
                1 -> {
                    values[0] = buffer.toFloat(i + 1)
                    values[3] = buffer.toFloat(i + 2)
                    values[1] = buffer.toFloat(i + 3)
                    values[4] = buffer.toFloat(i + 4)
                    values[2] = buffer.toFloat(i + 5)
                    values[5] = buffer.toFloat(i + 6)
                    values[6] = 0f; values[7] = 0f; values[8] = 1f
                    matrix.setValues(values)
                    i += 7
                }
                // Operands 2 to 5 are x, y, width and height. For example, x 10, y 20, width 30
                // and height 40 give 10, 20, 40, 60. The command spans 14 ints.
                2 -> { add(out, buffer.toFloat(i + 2), buffer.toFloat(i + 3), buffer.toFloat(i + 2) + buffer.toFloat(i + 4), buffer.toFloat(i + 3) + buffer.toFloat(i + 5)); i += 14 }
                3 -> {
                    // The path begins three ints in, and path returns the index of the next
                    // command.
                    i = path(buffer, i + 3, local)
                    if (local.left <= local.right) add(out, local.left, local.top, local.right, local.bottom)
                }
                // The clip rect is mapped to device space and intersected with the enclosing clip.
                // A disjoint result becomes empty, so draws inside it are dropped. Under rotation,
                // mapRect yields the enclosing axis-aligned box.
                4 -> {
                    scratchRect.set(buffer.toFloat(i + 1), buffer.toFloat(i + 2), buffer.toFloat(i + 1) + buffer.toFloat(i + 3), buffer.toFloat(i + 2) + buffer.toFloat(i + 4))
                    matrix.mapRect(scratchRect)
                    val scoped = RectF(scratchRect); clips.lastOrNull()?.let { if (!scoped.intersect(it)) scoped.setEmpty() }; clips.add(scoped)
                    i += 13
                }
                5 -> {
                    i = path(buffer, i + 2, local); scratchRect.set(local); matrix.mapRect(scratchRect)
                    val scoped = RectF(scratchRect); clips.lastOrNull()?.let { if (!scoped.intersect(it)) scoped.setEmpty() }; clips.add(scoped)
                }
                // Pops one level. A pop on an empty stack is ignored.
                6 -> { if (clips.isNotEmpty()) clips.removeAt(clips.size - 1); i++ }
                // Pushes a copy of the current level, null included, so a later command 6 returns
                // to it.
                7 -> { clips.add(clips.lastOrNull()?.let(::RectF)); i += 2 }
                8 -> { add(out, buffer.toFloat(i + 2), buffer.toFloat(i + 3), buffer.toFloat(i + 2) + buffer.toFloat(i + 4), buffer.toFloat(i + 3) + buffer.toFloat(i + 5)); i += 6 }
                // The size is at i+2 and the entry count at i+5. Each entry takes 3 ints, with x
                // and y in the last two. The box is widened unevenly from the point extremes: size
                // 10 with x 0..100 and y 50 gives left -5, top 37.5, right 115, bottom 55.
                9 -> {
                    val size = buffer.toFloat(i + 2)
                    val count = buffer[i + 5]
                    var offset = i + 6
                    var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
                    repeat(count) {
                        val x = buffer.toFloat(offset + 1); val y = buffer.toFloat(offset + 2); offset += 3
                        minX = minOf(minX, x); maxX = maxOf(maxX, x); minY = minOf(minY, y); maxY = maxOf(maxY, y)
                    }
                    if (count > 0) {
                        val half = 0.5f * size
                        add(out, minX - half, minY - 1.25f * size, size * 1.5f + maxX, maxY + half)
                    }
                    i += count * 3 + 6
                }
                // Skips five ints plus a length rounded up to whole groups of four. A length of 5
                // takes 2 ints, so the command spans 7.
                10 -> i += (buffer[i + 4] + 3) / 4 + 5
                11 -> i += 4
                12, 18, 32, 44, 47, 49 -> i += 2
                // Path bounds are padded by max(2, w / 2) * scale + 1, where w is at i+5 and scale
                // is at i+2. For example, w 10 and scale 2 give 11, and w 1 and scale 1 give 3.
                13 -> {
                    val scale = buffer.toFloat(i + 2)
                    val pad = maxOf(2f, buffer.toFloat(i + 5) / 2f) * scale + 1f
                    i = path(buffer, i + 6, local)
                    if (local.left <= local.right) add(out, local.left - pad, local.top - pad, local.right + pad, local.bottom + pad)
                }
                14 -> { add(out, buffer.toFloat(i + 6), buffer.toFloat(i + 7), buffer.toFloat(i + 6) + buffer.toFloat(i + 8), buffer.toFloat(i + 7) + buffer.toFloat(i + 9)); i += 18 }
                15 -> i += buffer[i + 5] + 6
                16, 54 -> i++
                17 -> {
                    // A missing node fails the whole measurement instead of being left out.
                    val node = row.invoke(buffer[i + 1]) ?: return false
                    val x = buffer.toFloat(i + 2); val y = buffer.toFloat(i + 3)
                    // The node rect is added at x, y in device space, so the current matrix is
                    // skipped but the clip still applies.
                    add(out, x, y, node.width + x, y + node.height, deviceSpace = true)
                    i += 4
                }
                19 -> { add(out, buffer.toFloat(i + 2), buffer.toFloat(i + 3), buffer.toFloat(i + 2) + buffer.toFloat(i + 4), buffer.toFloat(i + 3) + buffer.toFloat(i + 5)); i += 26 }
                24, 30, 31 -> i += buffer[i + 2] + 3
                25 -> i += buffer[i + 2] + 3
                26 -> i += (buffer[i + 2] + 3) / 4 + 3
                27 -> { add(out, buffer.toFloat(i + 2), buffer.toFloat(i + 3), buffer.toFloat(i + 2) + buffer.toFloat(i + 4), buffer.toFloat(i + 3) + buffer.toFloat(i + 5)); i += 14 }
                28 -> {
                    add(out, buffer.toFloat(i + 3), buffer.toFloat(i + 4), buffer.toFloat(i + 3) + buffer.toFloat(i + 5), buffer.toFloat(i + 4) + buffer.toFloat(i + 6))
                    i += (buffer[i + 15] + 3) / 4 + 16
                }
                33 -> i += 3
                // Padding is the operand at i+2 times 3, plus 2, on every side, so 4 gives 14.
                40 -> { val pad = buffer.toFloat(i + 2) * 3f + 2f; add(out, buffer.toFloat(i + 3) - pad, buffer.toFloat(i + 4) - pad, buffer.toFloat(i + 3) + buffer.toFloat(i + 5) + pad, buffer.toFloat(i + 4) + buffer.toFloat(i + 6) + pad); i += 27 }
                41 -> i = StructureKt.fontAxesEnd(buffer, i)
                42 -> {
                    // The rect follows buffer[i+1] pairs. At i 100 with 3 pairs, the rect starts
                    // at 108 and the next command at 120.
                    val rect = buffer[i + 1] * 2 + i + 2
                    add(out, buffer.toFloat(rect), buffer.toFloat(rect + 1), buffer.toFloat(rect) + buffer.toFloat(rect + 2), buffer.toFloat(rect + 1) + buffer.toFloat(rect + 3))
                    i = rect + 12
                }
                43 -> i += buffer[i + 1] + 2
                45 -> { clips.add(clips.lastOrNull()?.let(::RectF)); i += buffer[i + 1] + 2 }
                46 -> { clips.add(clips.lastOrNull()?.let(::RectF)); i++ }
                48 -> {
                    // Nine floats form the full row-major matrix, replacing the current one.
                    repeat(9) { values[it] = buffer.toFloat(i + 1 + it) }; matrix.setValues(values); i += 10
                }
                53 -> {
                    add(out, buffer.toFloat(i + 2), buffer.toFloat(i + 3), buffer.toFloat(i + 2) + buffer.toFloat(i + 4), buffer.toFloat(i + 3) + buffer.toFloat(i + 5))
                    i += buffer[i + 1] + 2
                }
                55 -> {
                    // The node's full size is mapped through this command's own matrix and added
                    // in device space, so the current matrix is ignored but the clip applies.
                    val node = row.invoke(buffer[i + 1]) ?: return false
                    values[0] = buffer.toFloat(i + 2)
                    values[3] = buffer.toFloat(i + 3)
                    values[1] = buffer.toFloat(i + 4)
                    values[4] = buffer.toFloat(i + 5)
                    values[2] = buffer.toFloat(i + 6)
                    values[5] = buffer.toFloat(i + 7)
                    values[6] = 0f; values[7] = 0f; values[8] = 1f
                    through.setValues(values)
                    local.set(0f, 0f, node.width.toFloat(), node.height.toFloat())
                    through.mapRect(local)
                    add(out, local.left, local.top, local.right, local.bottom, deviceSpace = true)
                    i += 8
                }
                else -> return false
            }
        }
        // Outsets a nonempty result by 2 on each side. A stream that drew nothing visible returns
        // true with out still empty.
        if (!out.isEmpty) out.inset(-2f, -2f)
        return true
    }

    private companion object {
        private fun include(rect: RectF, x: Float, y: Float) {
            rect.left = minOf(rect.left, x)
            rect.top = minOf(rect.top, y)
            rect.right = maxOf(rect.right, x)
            rect.bottom = maxOf(rect.bottom, y)
        }
    }
}
