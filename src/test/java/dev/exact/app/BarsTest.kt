/*
 * Checks that the engine's chrome flags set light or dark status and navigation bars, that the
 * flags decode into a BarAppearance, and that hidden bars come back on a swipe.
 */
package dev.exact.app

import dev.exact.canvas.BarAppearance
import dev.exact.canvas.BarAppearanceKt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine's chrome sets how the system bars look. */
@RunWith(RobolectricTestRunner::class)
class BarsTest {
    @Test
    fun theChromeFlagsSetLightOrDarkBars() {
        val activity = Launch.start(Records.launch()).get()
        // The window's insets controller, whose appearance bits the chrome call sets.
        val controller = activity.window.insetsController!!
        // Flags 0: light status and navigation bars (appearance bits 8 and 16).
        Records.owner().chrome(intArrayOf(0))
        assertEquals(24, controller.systemBarsAppearance and 24)
        // Flags 3: both dark.
        Records.owner().chrome(intArrayOf(3))
        assertEquals(0, controller.systemBarsAppearance and 24)
    }

    @Test
    fun flagsDecodeClearBitsAsLight() {
        // Each constructor argument mirrors one of the three low flag bits: 5 (binary 101) gives
        // true, false, true and 2 (binary 010) gives false, true, false.
        assertEquals(BarAppearance(true, false, true), BarAppearanceKt.barAppearance(5))
        assertEquals(BarAppearance(false, true, false), BarAppearanceKt.barAppearance(2))
    }

    @Test
    fun hiddenBarsShowOnASwipe() {
        val activity = Launch.start(Records.launch()).get()
        val controller = activity.window.insetsController!!
        // With the final argument true, the bars use swipe-to-show behaviour, and this appearance
        // leaves both light bits (8 + 16 = 24) set.
        BarAppearanceKt.applyBarAppearance(activity.window, BarAppearance(true, true, false), true)
        assertEquals(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
        assertEquals(24, controller.systemBarsAppearance and 24)
    }
}
