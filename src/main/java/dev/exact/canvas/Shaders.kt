/*
 * Decodes a gradient record stored as 32-bit words in an IntBuffer into a LinearGradient, a
 * two-point RadialGradient or a SweepGradient, then applies the record's affine transform as the
 * shader's local matrix. Each word holds either an int or raw float bits: type at offset+2, tile
 * mode at +3, geometry from +4, transform at +10..15, stop count at +16, then alternating stop and
 * color words.
 */
package dev.exact.canvas

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient

import java.nio.IntBuffer

// Builds an Android gradient shader from the encoded shader at offset in the buffer, or null when it
// has no stops or an unknown gradient type.
internal object Shaders {
  /**
   * Reinterprets the raw bits of the word at base+index as an IEEE float, with no numeric
   * conversion.
   */
  private fun readFloat(buffer: IntBuffer, base: Int, index: Int): Float =
    Float.fromBits(buffer.get(base + index))

  /**
   * Color.pack turns each ARGB int into a packed sRGB color long, the form the long-array
   * RadialGradient constructor takes.
   */
  private fun toLongs(colors: IntArray) = LongArray(colors.size) { Color.pack(colors[it]) }

  /**
   * matrix and matrixValues are overwritten on every call; passing them lets a caller reuse
   * scratch objects, while the defaults allocate new ones.
   */
  fun read(
    buffer: IntBuffer, offset: Int, matrix: Matrix = Matrix(),
    matrixValues: FloatArray = FloatArray(9),
  ): Shader? {
    val stopCount = buffer.get(offset + 16)
    if (stopCount < 1) return null

    // Stop i is a float at word 17+2i and its color follows at 18+2i, so 3 stops span words 17 to
    // 22.
    val pattern = FloatArray(stopCount) { readFloat(buffer, offset, 17 + it * 2) }
    val colors = IntArray(stopCount) { buffer.get(offset + 18 + it * 2) }
    // Android gradients need at least two colors, so a single stop is doubled into a flat gradient
    // of that one color.
    val stops = if (stopCount == 1) floatArrayOf(pattern[0], pattern[0]) else pattern
    val gradientColors = if (stopCount == 1) intArrayOf(colors[0], colors[0]) else colors
    // Any tile-mode word other than 1 or 2 falls back to CLAMP.
    val tileMode = when (buffer.get(offset + 3)) {
      1 -> Shader.TileMode.REPEAT
      2 -> Shader.TileMode.MIRROR
      else -> Shader.TileMode.CLAMP
    }

    val shader: Shader = when (buffer.get(offset + 2)) {
      // Words 4 to 7 are the start x, y and end x, y.
      0 -> LinearGradient(
        readFloat(buffer, offset, 4), readFloat(buffer, offset, 5),
        readFloat(buffer, offset, 6), readFloat(buffer, offset, 7),
        gradientColors, stops, tileMode,
      )

      // Words 4 to 9 are the start center x, y and radius, then the end center x, y and radius.
      1 -> RadialGradient(
        readFloat(buffer, offset, 4), readFloat(buffer, offset, 5), readFloat(buffer, offset, 6),
        readFloat(buffer, offset, 7), readFloat(buffer, offset, 8), readFloat(buffer, offset, 9),
        toLongs(gradientColors), stops, tileMode,
      )

      // Only the center at words 4 and 5 is read; this constructor takes no tile mode.
      2 -> SweepGradient(
        readFloat(buffer, offset, 4), readFloat(buffer, offset, 5), gradientColors, stops,
      )

      else -> return null
    }

    // 2x3 affine matrix stored column by column, mapped to Android's row-major 3x3.
    matrixValues[0] = readFloat(buffer, offset, 10); matrixValues[1] = readFloat(buffer, offset, 12); matrixValues[2] = readFloat(buffer, offset, 14)
    matrixValues[3] = readFloat(buffer, offset, 11); matrixValues[4] = readFloat(buffer, offset, 13); matrixValues[5] = readFloat(buffer, offset, 15)
    matrixValues[6] = 0f; matrixValues[7] = 0f; matrixValues[8] = 1f
    // For words 10..15 = a, b, c, d, e, f the matrix becomes [a c e; b d f; 0 0 1].
    matrix.setValues(matrixValues)
    shader.setLocalMatrix(matrix)
    return shader
  }
}
