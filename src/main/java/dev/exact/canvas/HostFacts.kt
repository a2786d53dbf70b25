/*
 * Keeps display refresh and thermal facts while any view is attached and hands them to native code
 * with each frame. The first attached view creates a Registration that listens for display and
 * thermal changes, and detaching the last view closes it and clears active. Attach changes and
 * display events re-read the display of the most recently attached view. turned reads the volatile
 * fields to report the fastest period, the thermal level, and either a hint rate or the current
 * period.
 */
package dev.exact.canvas

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Display
import android.view.View
import android.view.WindowManager

/** Display and power facts for the attached views, passed to the native side through Native.displayFrame. */
object HostFacts {

  /** Listens for display and thermal changes and keeps the latest facts. */
  class Registration(context: Context) : DisplayManager.DisplayListener {
    private val manager = context.getSystemService(DisplayManager::class.java)!!
    private val power = context.getSystemService(PowerManager::class.java)!!
    var displayId = Display.INVALID_DISPLAY
    @Volatile var period = 0L
    @Volatile var fastest = 0L
    @Volatile var thermal = 0
    private val listener = PowerManager.OnThermalStatusChangedListener {
        status -> thermal = thermalCode(status) }
    private val registered: Boolean

    init {
      // If the status read fails, thermal starts at 0, the unknown level.
      thermal = try { thermalCode(power.currentThermalStatus) } catch (e: RuntimeException) { 0 }
      // Remembered so close() only removes a listener that was added.
      registered = try { power.addThermalStatusListener(listener); true }
                   catch (e: RuntimeException) { false }
      // Display callbacks are delivered on the main thread.
      manager.registerDisplayListener(this, Handler(Looper.getMainLooper()))
    }

    fun close() {
      manager.unregisterDisplayListener(this)
      if (!registered) return
      try { power.removeThermalStatusListener(listener) } catch (e: RuntimeException) {}
    }

    /**
     * Any display event re-reads the last attached view's display, whichever id changed.
     */
    override fun onDisplayAdded(id: Int) { displayChanged() }
    override fun onDisplayRemoved(id: Int) { displayChanged() }
    override fun onDisplayChanged(id: Int) { displayChanged() }

    /** Reads [display]'s id, its current frame period and the period of its fastest mode, in nanoseconds. */
    fun readDisplay(display: android.view.Display) {
      displayId = display.displayId
      // For example, 60 Hz gives round(1e9 / 60) = 16666667 ns.
      period = display.refreshRate.let { if (it > 0f) Math.round(1e9 / it) else 0L }
      fastest = fastestPeriod(display)
    }
  }

  /** Facts for the attached views, or null when no view is attached. */
  @Volatile private var active: Registration? = null

  /** Frame period in nanoseconds of the fastest mode with the current mode's physical size; 0 if unknown. */
  private fun fastestPeriod(display: android.view.Display): Long {
    val mode = display.getMode()
    var rate = mode.refreshRate
    for (candidate in display.getSupportedModes()) {
      // Only modes of the same physical size count: at 60 Hz with same-size 90 and 120 Hz modes
      // the result is 120 Hz, 8333333 ns, while a 120 Hz mode at another size is ignored.
      if (candidate.physicalWidth == mode.physicalWidth && candidate.physicalHeight == mode.physicalHeight) {
        rate = maxOf(rate, candidate.refreshRate)
      }
    }
    return if (rate > 0f) Math.round(1e9 / rate) else 0L
  }

  private val views = LinkedHashSet<View>()

  /** Reports a frame with the current display facts; a positive [hintRate] replaces the display period. */
  fun turned(host: Long, present: Long, hintRate: Long = 0L) {
    val fact = active
    // Without a Registration every fact is sent as 0, except the period when a positive hint is
    // given.
    Native.displayFrame(host, present, fact?.fastest ?: 0L, fact?.thermal ?: 0,
        if (hintRate > 0L) hintRate else (fact?.period ?: 0L))
  }

  fun attached(view: View) {
    // Adding a view that is already held changes nothing.
    if (!views.add(view)) return
    if (active == null) active = Registration(view.context.applicationContext)
    displayChanged()
  }

  fun detached(view: View) {
    if (!views.remove(view)) return
    // With the last view gone, active is cleared before closing, so turned no longer reads the
    // closed Registration.
    if (views.isEmpty()) {
      val fact = active
      active = null
      fact?.close()
    } else {
      displayChanged()
    }
  }

  /** Re-reads the facts when the screen is on another display than the one last read. */
  fun onScreen(display: android.view.Display?) {
    val fact = active
    // Nothing is re-read without facts, without a display, or when the id matches the one last
    // read.
    if (fact == null || display == null || display.displayId == fact.displayId) return
    fact.readDisplay(display)
  }

  /** Re-reads the display of the most recently attached view. */
  private fun displayChanged() {
    val entrant = views.lastOrNull()
    if (entrant == null) return
    val display = entrant.display
            ?: entrant.context.getSystemService(WindowManager::class.java)!!.defaultDisplay
    active?.readDisplay(display)
  }

  /** Maps PowerManager.THERMAL_STATUS_* to the native thermal levels; unknown statuses map to 0. */
  fun thermalCode(status: Int): Int = when (status) {
    PowerManager.THERMAL_STATUS_NONE -> 1
    PowerManager.THERMAL_STATUS_LIGHT -> 2
    PowerManager.THERMAL_STATUS_MODERATE, PowerManager.THERMAL_STATUS_SEVERE -> 3
    PowerManager.THERMAL_STATUS_CRITICAL, PowerManager.THERMAL_STATUS_EMERGENCY,
    PowerManager.THERMAL_STATUS_SHUTDOWN -> 4
    else -> 0
  }
}
