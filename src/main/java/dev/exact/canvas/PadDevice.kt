/*
 * Records a controller's identity so that it can be kept and looked up again by id through the
 * device getter. The test flag lets a synthetic pad exist without any Android input hardware.
 */
package dev.exact.canvas

import android.view.InputDevice

/**
 * A controller captured by id, name, vendor/product ids and descriptor. [test] marks a device that has no
 * live [InputDevice] behind it.
 */
class PadDevice(
    val id: Int,
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val descriptor: String,
    val test: Boolean,
) {
  /** Resolve the live [InputDevice], or null when absent — or always null, for the test device. */
  val device: InputDevice?
    get() = if (test) null else InputDevice.getDevice(id)

  /**
   * of always sets test to false, so a synthetic pad has to be built with the constructor.
   */
  companion object {
    /** Captures a real [InputDevice]. */
    fun of(device: InputDevice) = PadDevice(
        id = device.id,
        name = device.name,
        vendorId = device.vendorId,
        productId = device.productId,
        descriptor = device.descriptor,
        test = false,
    )
  }
}
