/*
 * Renders a blurred rounded-rect shadow by drawing a cached ALPHA_8 mask through the caller's
 * paint, so the paint's color tints it. draw() scales the geometry to pixels, builds a Key from
 * quarter-pixel-quantized size, sigma and radii, and looks it up in a shared LRU; on a miss make()
 * rasterizes and blurs a new mask. The mask is then drawn as up to nine regions, the one-pixel
 * middle column and row being scaled to cover the extra length.
 */
package dev.exact.canvas

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Trace

import kotlin.math.ceil

// Draws blurred rounded-rect shadows from cached ALPHA_8 masks. When a rect is larger than its
// corners need, the mask is built at a smaller size and its middle column/row is stretched, so one
// mask serves many sizes.
internal object Shadows {
  // When false, draw() does nothing and returns false.
  @Volatile var enabled: Boolean = true

  /**
   * Every field is a quarter-pixel integer (value times 4, rounded), so sizes within an eighth of
   * a pixel share a mask.
   */
  data class Key(val w: Int, val h: Int, val sigma: Int, val radii: List<Int>)

  /**
   * pad is the blur margin in pixels on every side; cx and cy are the stretch column and row
   * indices, or -1.
   */
  class Mask(val bmp: Bitmap, val pad: Int, val cx: Int, val cy: Int)

  // LRU cache capped at 64 masks; access is synchronized.
  private val masks =
    object : LinkedHashMap<Key, Mask>(16, 0.75f, true) {
      /**
       * The third constructor argument (true) orders entries by access, so the eldest is the least
       * recently used and is dropped once a 65th mask is inserted.
       */
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, Mask>?) = size > 64
    }

  private fun make(
    width: Float, height: Float, radii: FloatArray, sigma: Float, pad: Int,
    maxX: Float, maxY: Float, centeredX: Boolean, centeredY: Boolean,
  ): Mask? {
    // Covers the rect plus pad on each side: width 20.3 with pad 6 gives ceil(32.3) = 33.
    val bitmapW = ceil(width + 2f * pad).toInt()
    val bitmapH = ceil(height + 2f * pad).toInt()
    // At one byte per pixel this caps a mask at 4 million pixels.
    if (bitmapW <= 0 || bitmapH <= 0 || bitmapW.toLong() * bitmapH > 4_000_000L) return null
    Trace.beginSection("exact shadow mask") // mask bitmap + blur, cached after
    try {
      val bmp = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ALPHA_8)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG)
      val blurRadius = (sigma - 0.5f) / 0.57735f // blur radius for the given sigma
      // Keeps the blur radius positive even when sigma is near 0.5.
      paint.maskFilter = BlurMaskFilter(
        if (blurRadius < 0.01f) 0.01f else blurRadius,
        BlurMaskFilter.Blur.NORMAL,
      )
      val rect = RectF(pad.toFloat(), pad.toFloat(), width + pad, height + pad)
      val path = Path().apply { addRoundRect(rect, radii.copyOf(), Path.Direction.CW) }
      Canvas(bmp).drawPath(path, paint)
      // One-time upload to the GPU at mask creation - every cached draw after is texture-ready.
      bmp.prepareToDraw()
      // Stretchable column/row just past the widest corner, or -1 when that axis isn't stretched.
      val cx = if (centeredX) ceil(maxX + pad).toInt() + pad else -1
      // Same for rows using the tallest top corner: radT 10 with pad 4 gives ceil(14) + 4 = 18.
      val cy = if (centeredY) ceil(maxY + pad).toInt() + pad else -1
      return Mask(bmp, pad, cx, cy)
    } finally {
      Trace.endSection()
    }
  }

  // Quantizes to quarter pixels, rounding to nearest.
  private fun quantize(f: Float) = Math.round(f * 4f)

  // Draws the shadow for a rounded rect spanning bounds with corner radii (x, y pairs) and blur
  // sigma radius, all scaled by scale into pixels. Returns false when nothing was drawn (disabled,
  // too small, or the mask couldn't be built).
  fun draw(
    canvas: Canvas, paint: Paint, bounds: RectF, radii: FloatArray, radius: Float, scale: Float,
  ): Boolean {
    if (!enabled || scale <= 0f) return false
    val r = radius * scale
    val w = bounds.width() * scale
    val h = bounds.height() * scale
    // A sigma under half a pixel or an empty rect draws nothing.
    if (r < 0.5f || w <= 0f || h <= 0f) return false

    // Radii run top-left, top-right, bottom-right, bottom-left as x, y pairs, so the left side
    // takes indices 0 and 6, the top 1 and 3.
    val sc = FloatArray(8) { radii[it] * scale } // per-corner radii in pixels
    val inv = 1f / scale
    // reused for every drawn region
    val srcRect = Rect()
    val dst = RectF()

    // For sigma 2.2 pixels, pad is ceil(6.6) = 7.
    val pad = kotlin.math.ceil(3.0 * r).toInt() // 3 sigma of blur
    val radL = maxOf(sc[0], sc[6]); val radR = maxOf(sc[2], sc[4])
    val radT = maxOf(sc[1], sc[3]); val radB = maxOf(sc[5], sc[7])
    // Smallest mask size whose middle column/row can be stretched without touching the corners.
    val floorW = ceil(radR + radL + 2f * pad) + 1f
    val floorH = ceil(radT + radB + 2f * pad) + 1f
    val centeredX = w > floorW; val centeredY = h > floorH
    // A stretched axis uses the floor size; otherwise the size rounded to a quarter pixel.
    val wKey = if (centeredX) floorW else quantize(w) / 4f
    val hKey = if (centeredY) floorH else quantize(h) / 4f

    val key = Key(quantize(wKey), quantize(hKey), quantize(r),
      List(8) { quantize(sc[it]) })
    // The lock is not held while make() runs, so blurring a new mask never blocks other lookups.
    val mask = synchronized(masks) { masks[key] } ?: run {
      // make() returns null for a mask that is empty or too large; the caller then draws without it.
      val made = make(wKey, hKey, sc, r, pad, radL, radT, centeredX, centeredY) ?: return false
      synchronized(masks) { masks[key] = made }
      made
    }
    val bmp = mask.bmp

    // A 100-pixel-wide shadow on a 29-pixel mask stretches the middle column by 71 pixels.
    val extraX = if (mask.cx >= 0) w - wKey else 0f // extra length for the stretched middle column
    val extraY = if (mask.cy >= 0) h - hKey else 0f
    // Region edges in the mask: three regions on a stretched axis, else one.
    val xe = if (mask.cx >= 0) intArrayOf(0, mask.cx, mask.cx + 1, bmp.width) else intArrayOf(0, bmp.width)
    val ye = if (mask.cy >= 0) intArrayOf(0, mask.cy, mask.cy + 1, bmp.height) else intArrayOf(0, bmp.height)
    // Destinations are in canvas units, so mask pixel lengths are multiplied by inv; drawing
    // starts pad pixels above and left of bounds.
    var cy = bounds.top - mask.pad * inv
    for (ry in 0 until ye.size - 1) {
      // Region height in mask pixels, plus the extra length when this is the stretched middle row.
      val y2 = cy + (ye[ry + 1] - ye[ry] + (if (mask.cy >= 0 && ry == 1) extraY else 0f)) * inv
      var cx = bounds.left - mask.pad * inv
      for (rx in 0 until xe.size - 1) {
        val x2 = cx + (xe[rx + 1] - xe[rx] + (if (mask.cx >= 0 && rx == 1) extraX else 0f)) * inv
        // Skip empty source regions.
        if (xe[rx + 1] > xe[rx] && ye[ry + 1] > ye[ry]) {
          srcRect.set(xe[rx], ye[ry], xe[rx + 1], ye[ry + 1])
          dst.set(cx, cy, x2, y2)
          canvas.drawBitmap(bmp, srcRect, dst, paint) // ALPHA_8 mask: paint color + alpha, cached
        }
        // The next region starts where this one ended, so regions tile without gaps.
        cx = x2
      }
      cy = y2
    }
    return true
  }
}
