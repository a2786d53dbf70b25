/*
 * Unit checks of the rules under the rendering code, each fed hand-built int streams in which
 * floats travel as raw bits. The cases cover re-recording a redefined layer, op ends and nested
 * group ranges, keyframe sampling with delay, fill, direction and easing, ink and shadow bounds,
 * gradient decoding, time formatting, glyph advances and fold selection.
 */
package dev.exact.app

import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import androidx.window.layout.FoldingFeature
import dev.exact.canvas.Bounds
import dev.exact.canvas.GlyphAdvances
import dev.exact.canvas.Layers
import dev.exact.canvas.Shaders
import dev.exact.canvas.Structure
import dev.exact.canvas.TimeFormatting
import dev.exact.canvas.windowFold
import java.nio.ByteBuffer
import java.nio.IntBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Recorder

/** The rules the rendering jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderingRulesTest {
    private fun f(v: Float) = v.toRawBits()

    /**
     * Op 2 with color -1 and x, y, w, h, padded with eight zero words: fourteen words in all,
     * which is why a single rect ends at 14 below.
     */
    private fun rect(x: Float, y: Float, w: Float, h: Float) = intArrayOf(2, -1, f(x), f(y), f(w), f(h)) + IntArray(8)

    @Test
    fun aLayerDefinedAgainIsRecordedAgain() {
        val replayed = ArrayList<Int>()
        // The recorder logs the first op of each recording and records an empty node.
        val layers = Layers(Recorder { node, ops, _, _, _, _ ->
            replayed.add(ops[0])
            node.beginRecording()
            node.endRecording()
        })
        val header = intArrayOf(f(1f), 0, 0, f(1f), 0, 0, 0, 0, 0, 0, f(1f), f(1f), f(1f), 0, f(1f), f(1f), -1)
        fun define(ops: IntArray) = layers.set(3, IntBuffer.wrap(header + ops), 0, header.size + ops.size)
        define(rect(0f, 0f, 1f, 1f))
        layers.drawn(3)
        layers.drawn(3)
        define(intArrayOf(16))
        layers.drawn(3)
        // The log holds one entry per definition, 2 then 16, even though layer 3 was drawn twice
        // before it was defined again.
        assertEquals(listOf(2, 16), replayed)
    }

    @Test
    fun opLengthsAndTheGroupWalk() {
        // A path fill (move, line, close), a glyph run of two, a byte payload of 5 bytes, and
        // group 7 holding group 8.
        val path = intArrayOf(3, -1, 0, 3, 0, f(1f), f(1f), 1, f(2f), f(2f), 9)
        val glyphs = intArrayOf(9, 1, f(12f), -1, 0, 2, 5, 0, 0, 6, 0, 0)
        val bytes = intArrayOf(10, 0, 0, 0, 5, 0, 0)
        val ops = path + glyphs + bytes + intArrayOf(20, 7) + rect(0f, 0f, 1f, 1f) + intArrayOf(20, 8, 16, 21, 21)
        val buffer = IntBuffer.wrap(ops)
        val structure = Structure()
        // end gives the offset just past the op at its argument: the path is 11 words, the glyph
        // run 12 and the byte op 7, so 0 ends at 11, 11 at 23 and 23 at 30.
        assertEquals(path.size, structure.end(buffer, 0))
        assertEquals(path.size + glyphs.size, structure.end(buffer, path.size))
        assertEquals(path.size + glyphs.size + bytes.size, structure.end(buffer, path.size + glyphs.size))
        structure.read(buffer) { 0 }
        assertEquals(setOf(7, 8), structure.groupSigs.keys)
        assertEquals(7, structure.groupParents[8])
        val seven = path.size + glyphs.size + bytes.size
        // Group 7's opening pair sits at 30 and 31, so its range starts at 32 and stops at 50, the
        // last of the 51 words, where its close follows group 8's.
        assertArrayEquals(intArrayOf(seven + 2, ops.size - 1), structure.groupRange(buffer, 7))
        assertNull(structure.groupRange(buffer, 9))
        assertTrue(runCatching { structure.end(IntBuffer.wrap(intArrayOf(99)), 0) }.isFailure)
    }

    private fun track(easing: Layers.Easing?, direction: Int = 0, fill: Int = 0, iterations: Double = 1.0) =
        Layers.Track(0, 0.0, null, 1.0, 2.0, iterations, direction, fill, easing, doubleArrayOf(0.0, 1.0), floatArrayOf(0f, 100f), arrayOfNulls(2))

    @Test
    fun keyframeSamplingAndEasing() {
        // One second of delay, then two seconds from 0 to 100.
        val linear = track(null)
        // At 0.5 s the track is still in its delay, and with fill 0 nothing holds, so the sample
        // is NaN.
        assertTrue(linear.sample(0.5).isNaN())
        // 1.5 s is 0.5 s into the two-second run, a quarter of the way: 25.
        assertEquals(25f, linear.sample(1.5), 1e-3f)
        assertTrue("no fill after the end", linear.sample(3.5).isNaN())
        // Fill 2 holds the first keyframe through the delay; fill 1 holds the last after the end.
        assertEquals(0f, track(null, fill = 2).sample(0.5), 0f)
        assertEquals(100f, track(null, fill = 1).sample(3.5), 0f)
        assertEquals(75f, track(null, direction = 1).sample(1.5), 1e-3f)
        // Alternate: the second iteration runs backwards.
        assertEquals(75f, track(null, direction = 2, iterations = 2.0).sample(3.5), 1e-3f)
        // CSS ease at half way is 0.8024.
        assertEquals(80.24f, track(Layers.Easing(1, floatArrayOf(0.25f, 0.1f, 0.25f, 1f))).sample(2.0), 0.05f)
        // steps(4, jump-start) at 0.6 is 0.75, steps(4, jump-end) 0.5.
        assertEquals(75f, track(Layers.Easing(2, floatArrayOf(4f, 0f))).sample(2.2), 1e-3f)
        // Both sample 1.2 s into the run, 0.6 of it; only the easing's second word, 0 or 1,
        // changes the result.
        assertEquals(50f, track(Layers.Easing(2, floatArrayOf(4f, 1f))).sample(2.2), 1e-3f)
        assertTrue(linear.live(2.9))
        assertFalse(linear.live(3.1))
    }

    @Test
    fun boundsOfAnOpRange() {
        val bounds = Bounds()
        val out = RectF()
        val shadow = intArrayOf(40, 0, f(2f), f(10f), f(10f), f(20f), f(20f)) + IntArray(20)
        val ops = IntBuffer.wrap(rect(10f, 20f, 30f, 40f) + shadow + intArrayOf(20, 1, 21))
        // The first fourteen words are the rect alone, 10 to 40 across and 20 to 60 down.
        assertTrue(bounds.measure(ops, 0, 14, out))
        // Ink is outset by two.
        assertEquals(RectF(8f, 18f, 42f, 62f), out)
        // A shadow pads by three sigma and two.
        assertTrue(bounds.measure(ops, 14, 41, out))
        assertEquals(RectF(0f, 0f, 40f, 40f), out)
        // Rect and shadow together measure as the union of the two results above.
        assertTrue(bounds.measure(ops, 0, 41, out))
        assertEquals(RectF(0f, 0f, 42f, 62f), out)
        // A group cannot be measured.
        assertFalse(bounds.measure(ops, 0, ops.limit(), out))
        // The affine moves what follows.
        val moved = IntBuffer.wrap(intArrayOf(1, f(1f), 0, 0, f(1f), f(5f), f(5f)) + rect(0f, 0f, 10f, 10f))
        assertTrue(bounds.measure(moved, 0, moved.limit(), out))
        // The affine translates by 5, so the 0 to 10 rect, outset to -2 to 12, ends at 3 to 17.
        assertEquals(RectF(3f, 3f, 17f, 17f), out)
    }

    /**
     * Op 43 with the shader type in its third word, six geometry words, six affine words, the stop
     * count, then a position and color -1 for each stop.
     */
    private fun gradient(type: Int, stops: Int) = IntBuffer.wrap(
        intArrayOf(43, 0, type, 0, f(0f), f(0f), f(10f), f(0f), f(5f), f(5f),
            f(2f), 0, 0, f(3f), f(4f), f(5f), stops) + IntArray(stops * 2) { if (it % 2 == 0) f(it / 2f) else -1 })

    @Test
    fun shaderDecoding() {
        val linear = Shaders.read(gradient(0, 2), 0)
        assertTrue(linear is LinearGradient)
        val local = Matrix()
        linear!!.getLocalMatrix(local)
        val values = FloatArray(9).also { local.getValues(it) }
        // The affine words 2, 0, 0, 3, 4, 5 become a local matrix scaling x by 2 and y by 3 and
        // translating by 4 and 5.
        assertArrayEquals(floatArrayOf(2f, 0f, 4f, 0f, 3f, 5f, 0f, 0f, 1f), values, 0f)
        assertTrue(Shaders.read(gradient(1, 1), 0) is android.graphics.RadialGradient)
        assertTrue(Shaders.read(gradient(2, 3), 0) is android.graphics.SweepGradient)
        assertNull("no stops", Shaders.read(gradient(0, 0), 0))
        assertNull("unknown type", Shaders.read(gradient(5, 2), 0))
    }

    @Test
    fun timeFormatBranches() {
        fun format(time: Double, now: Double, kind: String, offset: Double = 0.0, unit: Int = 0) =
            TimeFormatting.format(time, now, kind, "en-US", "UTC", offset, unit)
        // Times are in milliseconds: a countdown 1.5 s ahead shows 00:02, rounding up, while a
        // timer 1.5 s in shows 00:01, rounding down.
        assertEquals("00:02", format(1500.0, 0.0, "countdown"))
        assertEquals("00:00", format(0.0, 1500.0, "countdown"))
        assertEquals("00:01", format(0.0, 1500.0, "timer"))
        assertEquals("01:05", format(65_000.0, 0.0, "timer"))
        assertEquals("January 1, 1970", format(0.0, 0.0, "date-long"))
        assertTrue(format(0.0, 0.0, "relative", -3.0, 1)!!.contains("3"))
        assertTrue(format(0.0, 0.0, "relative", 2.0, 2)!!.contains("2"))
        // With a zero offset, unit 9 gives the same text as the default unit 0, yet unit 5 with
        // offset 1 gives null.
        assertEquals(format(0.0, 0.0, "relative"), format(0.0, 0.0, "relative", 0.0, 9))
        assertNull("unit out of range", format(0.0, 0.0, "relative", 1.0, 5))
        assertNull("unknown kind", format(0.0, 0.0, "calendar"))
        assertNull("unknown style", format(0.0, 0.0, "date-tiny"))
        assertNull("not finite", format(Double.NaN, 0.0, "date-long"))
    }

    @Test
    fun glyphAdvancesAnswerFromTheFont() {
        val font = javaClass.classLoader!!.getResourceAsStream("fonts/Roboto-Regular.ttf")!!.readBytes()
        val pixels = ByteBuffer.allocateDirect(font.size).put(font).flip() as ByteBuffer
        assertTrue(GlyphAdvances.hasOrigins())
        val chars = "iWi".toCharArray()
        // For the three chars iWi the result has five advances: the two leading ones the message
        // below calls space and hyphen, then one per char.
        val measured = GlyphAdvances.measure(1L, "", pixels, 0, "", "", "en", 20f, chars, false, 3, null, null)
        assertEquals(5, measured.size)
        assertTrue("space and hyphen", measured[0] > 0f && measured[1] > 0f)
        assertTrue("W is wider than i", measured[3] > measured[2])
        assertEquals(measured[2], measured[4], 0f)
        // Right to left, with more glyphs than chars and no origin groups: an origin slot each.
        assertEquals(9, GlyphAdvances.measure(1L, "", pixels, 0, "", "", "he", 20f, chars, true, 0, intArrayOf(1, 2, 3, 4), null).size)
    }

    /**
     * A fake fold whose bounds are a fresh copy of the rect, always vertical with no occlusion;
     * separation and state can be set.
     */
    private class Fold(private val rect: Rect, override val isSeparating: Boolean = true,
                       override val state: FoldingFeature.State = FoldingFeature.State.FLAT) : FoldingFeature {
        override val bounds get() = Rect(rect)
        override val occlusionType = FoldingFeature.OcclusionType.NONE
        override val orientation = FoldingFeature.Orientation.VERTICAL
    }

    @Test
    fun foldSelection() {
        val window = Rect(0, 0, 400, 800)
        assertNull(windowFold(emptyList(), window, false))
        assertArrayEquals(intArrayOf(1, 0, 0, 0), windowFold(emptyList(), window, true))
        // A vertical hinge spanning the window, a horizontal one, and one that does not separate.
        assertArrayEquals(intArrayOf(1, 1, 190, 210), windowFold(listOf(Fold(Rect(190, 0, 210, 800))), window, true))
        assertArrayEquals(intArrayOf(2, 2, 390, 410),
            windowFold(listOf(Fold(Rect(0, 390, 400, 410), state = FoldingFeature.State.HALF_OPENED)), window, true))
        assertArrayEquals(intArrayOf(1, 0, 0, 0), windowFold(listOf(Fold(Rect(190, 0, 210, 800), isSeparating = false)), window, true))
        // A fold short of the window's height does not cross it.
        assertArrayEquals(intArrayOf(1, 0, 0, 0), windowFold(listOf(Fold(Rect(190, 0, 210, 700))), window, true))
        // A window offset within the display: the fold is given in its coordinates.
        assertArrayEquals(intArrayOf(1, 1, 90, 110), windowFold(listOf(Fold(Rect(190, 0, 210, 800))), Rect(100, 0, 500, 800), true, Rect(0, 0, 800, 800)))
    }
}
