/*
 * Tracks a gamepad's state and reports whether each update changed anything. of builds a reading
 * that knows which triggers are analog. motion and key then write registers only through set,
 * which returns true only on a real change.
 */
package dev.exact.canvas

import android.view.MotionEvent

/**
 * A gamepad's state as 21 float registers. Keys set their register to 0 or 1; registers 6 and 7 carry the
 * left and right trigger as analog values when the device has trigger axes, 12-15 the hat directions, and
 * 17-20 the stick axes, quantized to steps of 1/256. Every update reports whether a register changed.
 */
class PadReading(
    private val analogLeft: Boolean,
    private val analogRight: Boolean,
) {
  val values = FloatArray(21) { 0f }

  private fun set(i: Int, v: Float): Boolean {
    // Exact float equality is enough here because every stored value is 0, 1 or a multiple of
    // 1/256. Repeating the same input therefore reproduces identical values.
    if (values[i] == v) return false
    values[i] = v
    return true
  }

  /**
   * Applies one motion sample: four stick axes, the two triggers and the hat ([hx]/[hy]). Returns whether
   * any register changed.
   */
  fun motion(
      lx: Float, ly: Float, rx: Float, ry: Float,
      lt: Float, rt: Float, hx: Float, hy: Float,
  ): Boolean {
    var rose = false
    val st = floatArrayOf(lx, ly, rx, ry)
    st.forEachIndexed { k, v ->
      rose = set(17 + k, quantize(v, -1f)) || rose
    }
    if (analogLeft) {
      // Trigger values clamp at 0, so a slightly negative resting reading is stored as 0.
      rose = set(6, quantize(lt, 0f)) || rose
    }
    if (analogRight) {
      rose = set(7, quantize(rt, 0f)) || rose
    }
    // Until the hat first leaves the center, registers 12 to 15 stay untouched. On a pad that
    // reports its d-pad as keys, centered hat samples therefore never clear values set by key.
    if (hx != 0f || hy != 0f) hatKeys = true
    if (hatKeys) {
      // Each direction switches at 0.5. A diagonal such as hx equal to 1 with hy equal to -1 sets
      // both register 12 and register 15.
      rose = set(12, if (hy < -.5f) 1f else 0f) || rose
      rose = set(13, if (hy > .5f) 1f else 0f) || rose
      rose = set(14, if (hx < -.5f) 1f else 0f) || rose
      rose = set(15, if (hx > .5f) 1f else 0f) || rose
    }
    return rose
  }

  /**
   * Sets register [i] for a key press or release; 6 and 7 are left alone while analog triggers drive them.
   * Returns whether the register changed.
   */
  fun key(i: Int, pressed: Boolean): Boolean {
    if (i == 6 && analogLeft || i == 7 && analogRight) return false
    return set(i, if (pressed) 1f else 0f)
  }

  // Set once the hat has reported an off-center position; from then on its registers are kept up to date.
  private var hatKeys = false

  companion object {
    const val BRAKE = MotionEvent.AXIS_BRAKE
    const val GAS = MotionEvent.AXIS_GAS
    const val LTRIGGER = MotionEvent.AXIS_LTRIGGER
    const val RTRIGGER = MotionEvent.AXIS_RTRIGGER

    // Snaps to the 1/256 grid and clamps; adding 0 turns -0 into +0.
    private fun quantize(value: Float, low: Float): Float =
        (Math.round(value * 256f) / 256f).coerceIn(low, 1f) + 0f

    /** Triggers count as analog when the device reports a trigger axis or the matching brake/gas axis. */
    fun of(hasAxis: (Int) -> Boolean): PadReading = PadReading(
        analogLeft = hasAxis(LTRIGGER) || hasAxis(BRAKE),
        analogRight = hasAxis(RTRIGGER) || hasAxis(GAS),
    )
  }
}
