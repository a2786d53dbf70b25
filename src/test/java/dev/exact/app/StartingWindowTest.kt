/*
 * Tests for StartingWindow.INSTANCE, a process-wide holder that queues callbacks passed to
 * after(). The queued callbacks run when removed() is called, when the splash exits, or when a
 * timer runs out. Each report appends its name to ran, so both order and count can be checked.
 * Because every test shares the instance, @Before calls removed() to run and drop any reports an
 * earlier test left.
 */
package dev.exact.app

import android.os.Looper
import android.window.SplashScreenView
import dev.exact.canvas.SplashExitListener
import dev.exact.canvas.StartingWindow
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.Callback

/** Present reports wait for the starting window to go. */
@RunWith(RobolectricTestRunner::class)
class StartingWindowTest {
    private val ran = ArrayList<String>()

    /**
     * Builds a Callback that appends the given name to ran when it is run.
     */
    private fun report(name: String) = Callback<Unit> { ran.add(name) }

    @Before
    fun releaseEarlierReports() {
        StartingWindow.INSTANCE.removed()
    }

    @Test
    fun reportsWaitForTheSplashOrTheTimer() {
        Launch.start(Records.launch())
        assertTrue(StartingWindow.INSTANCE.showing)
        StartingWindow.INSTANCE.after(report("first"))
        // At 1400 ms of idle time the first report's timer has not yet fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        StartingWindow.INSTANCE.after(report("second"))
        assertEquals(emptyList<String>(), ran)
        // The timer of the batch's first report gives up waiting; a later report does not delay it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The timer therefore fires after more than 1400 ms and no later than 1500 ms. The second
        // report joined the same batch and runs with it, in queue order.
        assertEquals(listOf("first", "second"), ran)
        assertFalse(StartingWindow.INSTANCE.showing)
    }

    @Test
    fun theSplashsExitReleasesTheReports() {
        val activity = Launch.start(Records.launch()).get()
        StartingWindow.INSTANCE.after(report("waiting"))
        // The listener's onSplashScreenExit releases the waiting report straight away, with no
        // looper idle needed.
        SplashExitListener().onSplashScreenExit(SplashScreenView.Builder(activity).build())
        assertEquals(listOf("waiting"), ran)
        assertFalse(StartingWindow.INSTANCE.showing)
    }

    @Test
    fun theSplashsRemovalReleasesEachReportOnce() {
        // Starts from a showing window without launching an activity.
        StartingWindow.INSTANCE.shown()
        StartingWindow.INSTANCE.after(Callback<Unit> {
            ran.add("outer")
            // Queued while the batch runs: a batch of its own.
            StartingWindow.INSTANCE.after(report("inner"))
        })
        // The first removed runs only outer. Inner was queued while outer ran, so it waits for the
        // next removed.
        StartingWindow.INSTANCE.removed()
        assertEquals(listOf("outer"), ran)
        StartingWindow.INSTANCE.removed()
        assertEquals(listOf("outer", "inner"), ran)
        // A third removed finds nothing queued, which shows each report runs once.
        StartingWindow.INSTANCE.removed()
        assertEquals(listOf("outer", "inner"), ran)
    }
}
