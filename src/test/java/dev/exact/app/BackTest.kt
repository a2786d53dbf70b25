/*
 * Checks two routes for back. A legacy back key press is turned by a BACK request record into a
 * "back 0 0" frame report to the engine, and the activity keeps running. Predictive-back gesture
 * phases go through PredictiveBackCallback to the target callback only while its current check
 * holds. The heard list keeps, as text and in order, each phase the target sees.
 * ShadowFrameReports keeps the reports sent to the engine.
 */
package dev.exact.app

import android.view.KeyEvent
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback
import dev.exact.canvas.PredictiveBackCallback
import dev.exact.canvas.Requests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Back: the system back reaches the engine while it has taken back, and a gesture's phases go to
 * the target's animation callback while it is current.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFrameReports::class])
class BackTest {
    /**
     * Phases the target heard, in order, as text with the event's progress; JUnit makes a new
     * instance per test, so each test starts empty.
     */
    private val heard = ArrayList<String>()

    /**
     * Animation callback that logs all four phases, so a dropped phase shows up as a missing entry
     * and a cancel as an extra one.
     */
    private val target = object : OnBackAnimationCallback {
        override fun onBackStarted(event: BackEvent) { heard.add("started ${event.progress}") }
        override fun onBackProgressed(event: BackEvent) { heard.add("progressed ${event.progress}") }
        override fun onBackCancelled() { heard.add("cancelled") }
        override fun onBackInvoked() { heard.add("invoked") }
    }

    /**
     * A back event at the origin from the left edge; only progress varies, and it shows in heard
     * as, for example, "progressed 0.5".
     */
    private fun event(progress: Float) = BackEvent(0f, 0f, progress, BackEvent.EDGE_LEFT)

    /**
     * Sends both halves of a back key press, down then up, as the system would.
     */
    private fun pressBack(activity: MainActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun aBackRequestHandsTheSystemBackToTheEngineUntilItLetsGo() {
        // The manifest as built has no android:enableOnBackInvokedCallback: the back key comes the
        // legacy way.
        val activity = Launch.start(Records.launch()).get()
        // Drops the reports from the launch so that only the back's report is compared.
        ShadowFrameReports.reports.clear()
        // Request id 1 with the word 1: the engine takes back.
        Records.ask(Records.record(Requests.BACK, 1, intArrayOf(1)))
        pressBack(activity)
        // One report with zero arguments, and the activity stays open.
        assertEquals(listOf("back 0 0"), ShadowFrameReports.reports)
        assertFalse(activity.isFinishing)
        // Let go: the system back leaves the activity again.
        Records.ask(Records.record(Requests.BACK, 2, intArrayOf(0)))
        pressBack(activity)
        // The list is unchanged: this press adds no report and goes to the activity, which
        // finishes.
        assertEquals(listOf("back 0 0"), ShadowFrameReports.reports)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aGesturesPhasesReachTheTargetWhileItIsCurrent() {
        val activity = Launch.start(Records.launch()).get()
        var current = true
        // Target supplier, current check and activity; the check is read again on each phase.
        val back = PredictiveBackCallback({ target }, { current }, activity)
        back.onBackStarted(event(0f))
        back.onBackProgressed(event(0.5f))
        back.onBackInvoked()
        assertEquals(listOf("started 0.0", "progressed 0.5", "invoked"), heard)
        heard.clear()
        // Turning not current mid-gesture cancels it, and what follows is dropped.
        back.onBackStarted(event(0f))
        // Flipped after the start: the next progress becomes a cancel for the target, and the
        // second progress and the invoke are dropped.
        current = false
        back.onBackProgressed(event(0.2f))
        back.onBackProgressed(event(0.4f))
        back.onBackInvoked()
        assertEquals(listOf("started 0.0", "cancelled"), heard)
    }

    @Test
    fun aGestureThatStartsNotCurrentIsIgnored() {
        val activity = Launch.start(Records.launch()).get()
        // Not current from the start, so no phase reaches the target, the cancel included.
        val back = PredictiveBackCallback({ target }, { false }, activity)
        back.onBackStarted(event(0f))
        back.onBackProgressed(event(0.5f))
        back.onBackCancelled()
        assertEquals(emptyList<String>(), heard)
    }

    @Test
    fun aBackWithoutAGestureGoesToTheTarget() {
        val activity = Launch.start(Records.launch()).get()
        // A plain invoked callback with no animation phases; only its invoke can be forwarded.
        val plain = OnBackInvokedCallback { heard.add("plain") }
        PredictiveBackCallback({ plain }, { true }, activity).onBackInvoked()
        assertEquals(listOf("plain"), heard)
    }
}
