package dev.exact.app

import android.content.pm.ApplicationInfo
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

/** Predictive back: a gesture's phases go to the target's animation callback while it is current. */
@RunWith(RobolectricTestRunner::class)
class BackTest {
    private val heard = ArrayList<String>()

    private val target = object : OnBackAnimationCallback {
        override fun onBackStarted(event: BackEvent) { heard.add("started ${event.progress}") }
        override fun onBackProgressed(event: BackEvent) { heard.add("progressed ${event.progress}") }
        override fun onBackCancelled() { heard.add("cancelled") }
        override fun onBackInvoked() { heard.add("invoked") }
    }

    private fun event(progress: Float) = BackEvent(0f, 0f, progress, BackEvent.EDGE_LEFT)

    @Test
    fun aBackRequestHandsTheSystemBackToTheEngineUntilItLetsGo() {
        val activity = Launch.start(Records.launch()).get()
        // As android:enableOnBackInvokedCallback="true" in the manifest would have it.
        val info = activity.applicationInfo
        info.privateFlagsExt = info.privateFlagsExt or ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK
        val dispatcher = activity.window.decorView.viewRootImpl.onBackInvokedDispatcher
        Records.ask(Records.record(Requests.BACK, 1, intArrayOf(1)))
        assertTrue(dispatcher.topCallback is PredictiveBackCallback)
        // Let go: the system back leaves the activity again.
        Records.ask(Records.record(Requests.BACK, 2, intArrayOf(0)))
        assertFalse(dispatcher.topCallback is PredictiveBackCallback)
    }

    @Test
    fun aGesturesPhasesReachTheTargetWhileItIsCurrent() {
        val activity = Launch.start(Records.launch()).get()
        var current = true
        val back = PredictiveBackCallback({ target }, { current }, activity)
        back.onBackStarted(event(0f))
        back.onBackProgressed(event(0.5f))
        back.onBackInvoked()
        assertEquals(listOf("started 0.0", "progressed 0.5", "invoked"), heard)
        heard.clear()
        // Turning not current mid-gesture cancels it, and what follows is dropped.
        back.onBackStarted(event(0f))
        current = false
        back.onBackProgressed(event(0.2f))
        back.onBackProgressed(event(0.4f))
        back.onBackInvoked()
        assertEquals(listOf("started 0.0", "cancelled"), heard)
    }

    @Test
    fun aGestureThatStartsNotCurrentIsIgnored() {
        val activity = Launch.start(Records.launch()).get()
        val back = PredictiveBackCallback({ target }, { false }, activity)
        back.onBackStarted(event(0f))
        back.onBackProgressed(event(0.5f))
        back.onBackCancelled()
        assertEquals(emptyList<String>(), heard)
    }

    @Test
    fun aBackWithoutAGestureGoesToTheTarget() {
        val activity = Launch.start(Records.launch()).get()
        val plain = OnBackInvokedCallback { heard.add("plain") }
        PredictiveBackCallback({ plain }, { true }, activity).onBackInvoked()
        assertEquals(listOf("plain"), heard)
    }
}
