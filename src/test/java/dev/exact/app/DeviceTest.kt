/*
 * Checks that Device.read follows Arabic, right-to-left and night qualifiers, and that
 * HostFacts.thermalCode folds PowerManager thermal statuses into levels 1 to 4.
 */
package dev.exact.app

import android.os.PowerManager
import dev.exact.canvas.Device
import dev.exact.canvas.HostFacts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The device facts the engine hears at boot and on configuration changes. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @Test
    @Config(qualifiers = "ar-ldrtl-night")
    fun theFactsFollowTheConfiguration() {
        val device = Device.read(Launch.start(Records.launch()).get())
        assertTrue(device.night)
        assertTrue(device.rtl)
        assertEquals("ar", device.locale)
        // Upright at rotation 0: bit 4 and no turn.
        assertEquals(0x10, device.orientation)
    }

    @Test
    fun thermalStatusesFoldIntoFourLevels() {
        assertEquals(1, HostFacts.thermalCode(PowerManager.THERMAL_STATUS_NONE))
        assertEquals(3, HostFacts.thermalCode(PowerManager.THERMAL_STATUS_SEVERE))
        assertEquals(4, HostFacts.thermalCode(PowerManager.THERMAL_STATUS_SHUTDOWN))
        // A status outside the known ones, such as 99, maps to 0.
        assertEquals(0, HostFacts.thermalCode(99))
    }
}
