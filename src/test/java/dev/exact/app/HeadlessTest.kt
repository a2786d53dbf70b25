package dev.exact.app

import android.os.Looper
import dev.exact.canvas.Exact
import dev.exact.canvas.ExtensionContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Extension work without an activity runs the engine through Headless.session. */
@RunWith(RobolectricTestRunner::class)
class HeadlessTest {
    private val context = RuntimeEnvironment.getApplication()
    private val ran = ArrayList<ExtensionContext>()

    @Before
    fun noActivityRan() {
        Exact.live = false
        Exact.owner = null
    }

    private fun session(alive: () -> Boolean) {
        ExtensionContext.session(context, alive) { ran.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the sessions' bodies to have run [count] times in all. */
    private fun ran(count: Int) {
        for (i in 0 until 200) {
            if (ran.size >= count) break
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(count, ran.size)
    }

    @Test
    fun anExtensionSessionBootsTheEngineOnceWithoutAnActivity() {
        session { true }
        val owner = Exact.owner
        assertNotNull(owner)
        assertTrue(Exact.live)
        // The body runs once the engine answers that the data is active.
        ran(1)
        assertTrue(owner!!.booted)
        session { true }
        assertSame(owner, Exact.owner)
        ran(2)
        // The app started later is served by the same owner.
        assertSame(owner, Records.view(Launch.start(Records.launch()).get()).owner)
    }

    @Test
    fun aSessionThatIsNoLongerWantedStartsNothing() {
        session { false }
        assertNull(Exact.owner)
        assertEquals(emptyList<ExtensionContext>(), ran)
    }
}
