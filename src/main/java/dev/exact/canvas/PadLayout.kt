/*
 * The standard-gamepad layout of PadReading's registers, read from Android input: which key
 * sets which button register, and which motion axes feed the sticks, triggers and hat.
 */
package dev.exact.canvas

import android.view.KeyEvent
import android.view.MotionEvent

object PadLayout {
  /**
   * The register of a gamepad key: face buttons 0-3, bumpers 4-5, triggers 6-7, select and start
   * 8-9, stick presses 10-11, d-pad up, down, left, right 12-15 and the home button 16; -1 for any
   * other key.
   */
  fun register(keyCode: Int): Int = when (keyCode) {
    KeyEvent.KEYCODE_BUTTON_A -> 0
    KeyEvent.KEYCODE_BUTTON_B -> 1
    KeyEvent.KEYCODE_BUTTON_X -> 2
    KeyEvent.KEYCODE_BUTTON_Y -> 3
    KeyEvent.KEYCODE_BUTTON_L1 -> 4
    KeyEvent.KEYCODE_BUTTON_R1 -> 5
    KeyEvent.KEYCODE_BUTTON_L2 -> 6
    KeyEvent.KEYCODE_BUTTON_R2 -> 7
    KeyEvent.KEYCODE_BUTTON_SELECT -> 8
    KeyEvent.KEYCODE_BUTTON_START -> 9
    KeyEvent.KEYCODE_BUTTON_THUMBL -> 10
    KeyEvent.KEYCODE_BUTTON_THUMBR -> 11
    KeyEvent.KEYCODE_DPAD_UP -> 12
    KeyEvent.KEYCODE_DPAD_DOWN -> 13
    KeyEvent.KEYCODE_DPAD_LEFT -> 14
    KeyEvent.KEYCODE_DPAD_RIGHT -> 15
    KeyEvent.KEYCODE_BUTTON_MODE -> 16
    else -> -1
  }

  /** Applies a gamepad key event to [reading]; returns whether a register changed. */
  fun key(reading: PadReading, event: KeyEvent): Boolean {
    val i = register(event.keyCode)
    if (i < 0) return false
    return reading.key(i, event.action == KeyEvent.ACTION_DOWN)
  }

  /**
   * Applies a joystick motion event to [reading]: the left stick on X/Y, the right stick on
   * Z/RZ, the triggers on LTRIGGER/RTRIGGER or BRAKE/GAS, and the hat on HAT_X/HAT_Y. Returns
   * whether a register changed.
   */
  fun motion(reading: PadReading, event: MotionEvent): Boolean {
    fun axis(a: Int) = event.getAxisValue(a)
    return reading.motion(
        axis(MotionEvent.AXIS_X), axis(MotionEvent.AXIS_Y),
        axis(MotionEvent.AXIS_Z), axis(MotionEvent.AXIS_RZ),
        maxOf(axis(PadReading.LTRIGGER), axis(PadReading.BRAKE)),
        maxOf(axis(PadReading.RTRIGGER), axis(PadReading.GAS)),
        axis(MotionEvent.AXIS_HAT_X), axis(MotionEvent.AXIS_HAT_Y),
    )
  }
}
