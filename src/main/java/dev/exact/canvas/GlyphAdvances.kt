/*
 * Measures text advances with a cached typeface and, when glyph ids are given, also finds glyph x
 * origins. Typefaces are loaded from a file path or, failing that, copied from an in-memory
 * buffer, and cached by family, index and axes. Origins come from a fast advance-sum check, then
 * from one whole-run shape, and otherwise from shaping smaller runs that must reproduce the
 * expected glyphs and advance.
 */
package dev.exact.canvas

import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.text.PositionedGlyphs
import android.graphics.text.TextRunShaper
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.abs

/** Advance and glyph origin measurement via Android's text shaper. */
internal object GlyphAdvances {
    // One paint per thread, so concurrent measurements do not share state.
    private val paints = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }

    data class Face(val id: Long, val index: Int, val axes: String)

    // A memory font is only made when the font cannot be loaded from its file.
    data class Resolved(val typeface: Typeface, val memoryFont: Font? = null)

    /**
     * The key holds only family, index and axes, so a later call with the same key reuses the
     * entry whatever path or buffer it passes.
     */
    private val faces = LruCache<Face, Resolved>(32)

    /**
     * An empty path or an IOException from the file load falls through to the memory buffer, which
     * must then be non-null.
     */
    private fun face(key: Face, path: String, pixels: ByteBuffer?): Resolved = faces.get(key) ?: run {
        val disk = if (path.isNotEmpty()) {
            try {
                Typeface.Builder(File(path)).setTtcIndex(key.index).setFontVariationSettings(key.axes).build()
            } catch (e: IOException) {
                null
            }
        } else null
        val made = if (disk != null) Resolved(disk) else {
            val buffer = requireNotNull(pixels)
            // put consumes the caller's remaining bytes, and flip rewinds the copy so the font
            // reads it from the start.
            val copied = ByteBuffer.allocateDirect(buffer.remaining()).also {
                it.put(buffer); it.flip()
            }
            val font = Font.Builder(copied).setTtcIndex(key.index).setFontVariationSettings(key.axes).build()
            val typeface = Typeface.CustomFallbackBuilder(FontFamily.Builder(font).build()).setStyle(font.style).build()
            Resolved(typeface!!, font)
        }
        faces.put(key, made)
        made
    }

    @JvmStatic
    fun hasOrigins(): Boolean = true

    // Returns the space and hyphen advances followed by the per-char advances;
    // when [glyphs] is given and the advances alone do not place them, one x
    // origin per glyph follows, NaN where no origin could be matched.
    @JvmStatic
    fun measure(
        familyId: Long,
        path: String,
        pixels: ByteBuffer?,
        index: Int,
        axes: String,
        features: String,
        language: String,
        size: Float,
        chars: CharArray,
        rtl: Boolean,
        fallbacks: Int,
        glyphs: IntArray?,
        origins: IntArray?,
    ): FloatArray {
        // The per-thread paint keeps its settings between calls, so every property below is
        // reassigned on each call.
        val paint = paints.get()
        val resolved = face(Face(familyId, index, axes), path, pixels)
        paint.typeface = resolved.typeface
        paint.fontFeatureSettings = features.ifEmpty { null }
        paint.textLocale = if (language.isEmpty()) Locale.getDefault() else Locale.forLanguageTag(language)
        paint.textSize = size
        // Slot 0 holds the space advance, slot 1 the hyphen advance, and slot 2 onward one advance
        // per char.
        val measured = FloatArray(chars.size + 2)
        paint.getTextRunAdvances(chars, 0, chars.size, 0, chars.size, rtl, measured, 2)
        // Bit 1 fills the space slot and bit 2 the hyphen slot; otherwise those slots stay 0.
        if (fallbacks and 1 != 0) {
            measured[0] = paint.getRunAdvance(" ", 0, 1, 0, 1, false, 1)
        }
        if (fallbacks and 2 != 0) {
            measured[1] = paint.getRunAdvance("-", 0, 1, 0, 1, false, 1)
        }
        if (glyphs == null) return measured

        fun shape(start: Int, end: Int): PositionedGlyphs =
            TextRunShaper.shapeTextRun(chars, start, end - start, 0, chars.size, 0f, 0f, rtl, paint)

        // Whether the shaped glyphs are the expected ones, from the resolved font.
        fun matches(shaped: PositionedGlyphs, start: Int, end: Int): Boolean {
            // Each char in the range must yield exactly one glyph, with the same ids as glyphs
            // from start onward.
            if (shaped.glyphCount() != end - start) return false
            var previous: Font? = null
            for (i in 0 until shaped.glyphCount()) {
                if (shaped.getGlyphId(i) != glyphs[start + i]) return false
                val font = shaped.getFont(i)
                if (font !== previous) {
                    val shapedMemory = resolved.memoryFont
                    // The source is checked only when the font object changes: a memory font by
                    // source identifier, a file font by path.
                    val sourceOk = if (shapedMemory != null) {
                        font.sourceIdentifier == shapedMemory.sourceIdentifier
                    } else {
                        font.file?.path == path
                    }
                    if (!sourceOk || font.ttcIndex != index) return false
                    previous = font
                }
            }
            return true
        }

        // Fast accept: when the shaped glyph x's equal the running sum of the
        // measured advances, the advances alone place the glyphs.
        val shaped = shape(0, chars.size)
        if (origins == null && shaped.glyphCount() == glyphs.size && glyphs.size <= chars.size) {
            var i = 0
            var x = 0f
            // Glyph i must sit at the sum of the earlier advances; in RTL the advances are read
            // from the last char back. For example, advances 5, 6, 7 in LTR require x values 0, 5
            // and 11.
            while (i < glyphs.size && abs(x - shaped.getGlyphX(i)) <= 0.001f) {
                val char = if (rtl) glyphs.size - 1 - i else i
                x += measured[char + 2]
                i++
            }
            // This array has no origin slots, which tells the caller the advances alone place the
            // glyphs.
            if (i == glyphs.size) return measured
        }

        val result = measured.copyOf(measured.size + glyphs.size)
        if (matches(shaped, 0, glyphs.size)) {
            for (i in glyphs.indices) result[measured.size + i] = shaped.getGlyphX(i)
            return result
        }
        result.fill(Float.NaN, measured.size)
        // prefix[k] is the sum of the first k char advances; advances 5, 6, 7 give 0, 5, 11, 18.
        val prefix = FloatArray(chars.size + 1)
        for (i in chars.indices) prefix[i + 1] = prefix[i] + measured[i + 2]
        fun copyOrigins(first: Int, last: Int, from: Int, to: Int) {
            val shape = shape(from, to)
            val runAdvance = prefix[to] - prefix[from]
            if (!matches(shape, first, last) ||
                abs(shape.getAdvance() - runAdvance) > 0.01f) return
            // In RTL a run starts at the width of the chars after it. With advances 5, 6, 7, chars
            // 0 to 1 start at 18 - 5 = 13.
            val fromEnd = if (rtl) prefix.last() - prefix[to] else prefix[from]
            for (i in first until last) result[measured.size + i] = shape.getGlyphX(i - first) + fromEnd
        }
        if (origins != null) {
            // Each group of four ints is the first glyph, end glyph, first char and end char of
            // one run.
            for (group in 0..origins.size - 1 step 4) {
                copyOrigins(origins[group], origins[group + 1], origins[group + 2], origins[group + 3])
            }
        } else {
            // With no groups, each glyph is shaped alone against one char, taken from the opposite
            // end in RTL. A glyph with no such char keeps NaN.
            for (glyph in glyphs.indices) {
                val char = if (rtl) glyphs.size - 1 - glyph else glyph
                if (char < chars.size) copyOrigins(glyph, glyph + 1, char, char + 1)
            }
        }
        return result
    }
}
