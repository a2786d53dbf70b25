/*
 * Robolectric tests that send SURFACE records through Records.ask after a launch and check the
 * window opened for each kind. MENU opens a PopupWindow, ALERT and WINDOW open a Dialog, and
 * HIDDEN closes the window again. Helpers find the latest popup or dialog and the Pane inside it,
 * whose surface field carries the request's id. Back handling is driven by calling
 * Native.requestBack on a worker thread while the main looper idles. It is checked through the
 * ModuleOwners tag on the pane and the reports collected by ShadowFrameReports. A last test checks
 * HostedInsets on its own.
 */
package dev.exact.app

import android.graphics.Insets
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import dev.exact.app.Records.ask
import dev.exact.app.Records.record
import dev.exact.canvas.HostedInsets
import dev.exact.canvas.ModuleOwners
import dev.exact.canvas.Native
import dev.exact.canvas.Pane
import dev.exact.canvas.R
import dev.exact.canvas.Requests
import dev.exact.canvas.Surfaces
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import unnamed.Callback

/** SURFACE requests show engine surfaces in windows of their own. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFrameReports::class])
class SurfacesTest {
    // The payload as Surfaces reads it: id, kind, viewport left, top, right, bottom, menu corner.
    private fun surface(id: Int, kind: Int, viewport: Rect = Rect(0, 0, 1080, 1920), corner: Int = 0) =
        record(Requests.SURFACE, 0, intArrayOf(id, kind, viewport.left, viewport.top, viewport.right, viewport.bottom, corner))

    /**
     * Robolectric's shadow of the application tracks the most recently shown PopupWindow.
     */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    private fun pane(view: View): Pane? {
        if (view is Pane) return view
        // Depth-first search: the view itself is checked first, then its children in index order.
        // The first Pane found is returned, or null if the tree holds none.
        if (view is ViewGroup) for (i in 0 until view.childCount) pane(view.getChildAt(i))?.let { return it }
        return null
    }

    /** The engine's up-call comes on its own thread and waits while the main thread applies it. */
    private fun requestBack(layers: IntArray) {
        // If the test thread made the call itself, the main looper would never idle and the call
        // would never return. So a worker thread makes the call while this thread idles the main
        // looper every 2 ms until the worker ends.
        val call = Thread { Native.requestBack(layers) }
        call.start()
        while (call.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    @Test
    fun aMenuShowsInAPopupThatGrowsFromItsCorner() {
        Launch.start(Records.launch())
        // Here, corner 3 selects the BottomEnd animation style.
        ask(surface(3, Surfaces.MENU, Rect(10, 20, 310, 420), corner = 3))
        val popup = popup()
        assertTrue(popup.isShowing)
        assertEquals(R.style.ExactMenu_BottomEnd, popup.animationStyle)
        // The width comes from the viewport: right minus left, 310 - 10 = 300.
        assertEquals(300, popup.width)
        assertEquals(3, (popup.contentView as Pane).surface)
        // HIDDEN under the same id closes the popup.
        ask(surface(3, Surfaces.HIDDEN))
        assertFalse(popup.isShowing)
    }

    @Test
    fun aMenusDismissalIsOfferedToItsPaneFirst() {
        Launch.start(Records.launch())
        ask(surface(3, Surfaces.MENU, Rect(10, 20, 310, 420)))
        val popup = popup()
        val pane = popup.contentView as Pane
        var offered = 0
        // While legacyBack is set, a dismissal is handed to it and the popup stays open.
        pane.legacyBack = Callback<Unit> { offered++ }
        popup.dismiss()
        assertEquals(1, offered)
        assertTrue(popup.isShowing)
        pane.legacyBack = null
        // With no callback set, the dismissal closes the popup.
        popup.dismiss()
        assertFalse(popup.isShowing)
    }

    @Test
    fun anAlertFillsAnEdgeToEdgeDialog() {
        Launch.start(Records.launch())
        ask(surface(4, Surfaces.ALERT, Rect(40, 600, 1040, 1400)))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val window = dialog.window!!
        // 3 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS and status bar color 0 is transparent, so the
        // dialog draws under cutouts and the system bars.
        assertEquals(3, window.attributes.layoutInDisplayCutoutMode)
        assertEquals(0, window.statusBarColor)
        assertEquals(4, pane(window.decorView)!!.surface)
        // Another kind under the same id is a new window.
        ask(surface(4, Surfaces.WINDOW))
        assertFalse(dialog.isShowing)
        assertNotSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun theEnginesBackLayersReachTheSurfacesCallbacks() {
        Launch.start(Records.launch())
        ask(surface(5, Surfaces.WINDOW))
        val pane = pane(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // The pane's tag under the view-tree back-dispatcher-owner id holds a ModuleOwners. Its
        // hasWindow(5) stays false until the engine sends back layers that name 5.
        val owners = pane.getTag(com.wondertodo.app.R.id.view_tree_on_back_pressed_dispatcher_owner) as ModuleOwners
        assertFalse(owners.hasWindow(5))
        // The route on, window layer 5 on top.
        requestBack(intArrayOf(1, 5, 5, 5, 5))
        assertTrue(owners.hasWindow(5))
    }

    @Test
    fun backReachesTheSurfaceStillShowingAfterAnotherClosed() {
        Launch.start(Records.launch())
        ask(surface(20, Surfaces.WINDOW))
        val dialog = ShadowDialog.getLatestDialog()
        ask(surface(21, Surfaces.MENU, Rect(10, 20, 310, 420)))
        // The menu under id 21 opens and then closes, leaving dialog 20 as the only surface
        // showing.
        ask(surface(21, Surfaces.HIDDEN))
        requestBack(intArrayOf(1, 5, 20, 5, 20))
        // The back key, as the manifest built without android:enableOnBackInvokedCallback sends it.
        ShadowFrameReports.reports.clear()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Key down and key up together give a single report, which names layers 5 and 20 from the
        // layers sent above.
        assertEquals(listOf("back 5 20"), ShadowFrameReports.reports)
    }

    @Test
    fun insetsAreReducedToTheViewport() {
        val raw = WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 80, 0, 120)).build()
        // 40 from the top, 100 from the bottom, and past the right edge, which counts as none.
        val reduced = HostedInsets.INSTANCE.of(raw, Rect(0, 40, 1100, 1900), 1080, 2000)
        assertEquals(Insets.of(0, 40, 0, 20), reduced.getInsets(WindowInsets.Type.systemBars()))
    }
}
