/*
 * A view that, on every draw, advances a frame counter, paints it as a strip of squares, logs it
 * with the caller's state string and sets a trace counter, then schedules the next frame so it
 * redraws continuously.
 */
package dev.exact.canvas

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Trace
import android.util.Log
import android.view.View

class TagView(context: Context, private val state: () -> String) : View(context) {
  private val black = Paint().apply { color = Color.BLACK }
  private val white = Paint().apply { color = Color.WHITE }
  private val density = resources.displayMetrics.density
  private var frame = 0

  override fun onDraw(canvas: Canvas) {
    // Masking keeps the counter within the 12 drawn bits, so after 4095 it wraps to 0.
    frame = (frame + 1) and 0xFFF
    // The frame counter is drawn as a strip of 12 black and white bits, most significant first.
    for (bit in 0 until 12) {
      val on = frame shr (11 - bit) and 1 == 1
      canvas.drawRect(bit * BIT_DP * density, 0f, (bit + 1) * BIT_DP * density,
        BIT_DP * density, if (on) black else white)
    }
    Log.i("BENCH", "XB $frame ${state()}")
    Trace.setCounter("exact tag", frame.toLong())
    postInvalidateOnAnimation()
  }

  companion object {
    const val X_DP = 150f
    const val Y_DP = 8f
    const val BIT_DP = 6f
  }
}
