/*
 * Drives the launched app's ExactView and its helpers with op streams shaped like the engine's
 * frames, then reads pixels, node properties and system state. Most cases queue an Owner.Pub, call
 * published and idle the main looper so the view takes the frame; pixels come from drawing the
 * view into a bitmap, either directly or through a render node and hardware renderer. Other cases
 * cover present-time reports, frame-metric recording, per-surface frame rates, orientation locks,
 * haptics and fold reports, several reaching hidden fields or methods by reflection.
 */
package dev.exact.app

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.VibratorManager
import android.view.Choreographer
import android.view.Surface
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import dev.exact.canvas.Natives
import dev.exact.canvas.PlayerKt
import dev.exact.canvas.Presents
import dev.exact.canvas.Warm
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.shadows.FrameMetricsBuilder
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import dev.exact.canvas.Exact
import dev.exact.canvas.ExactView
import dev.exact.canvas.Owner
import dev.exact.canvas.Root
import java.nio.IntBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Engine frames, handed in as the engine would, reach the screen through the reader. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderingTest {
    private fun f(v: Float) = v.toRawBits()

    // Op 2: a filled rect with square corners.
    private fun rect(color: Int, x: Float, y: Float, w: Float, h: Float) =
        intArrayOf(2, color, f(x), f(y), f(w), f(h)) + IntArray(8)

    /**
     * The ExactView is the first child of the Root inside the content frame.
     */
    private fun view(activity: MainActivity): ExactView {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return (content.getChildAt(0) as Root).getChildAt(0) as ExactView
    }

    // Queues a frame as the owner does after the engine produced it, and wakes the reader.
    private fun hand(owner: Owner, ops: IntArray, token: Long = 0L) {
        // Frame id 1 with the ops and the token; the other Pub fields stay false, zero or null
        // here.
        owner.queue.add(Owner.Pub(1L, IntBuffer.wrap(ops), false, 0, 0, null, null, null, null, token))
        owner.published()
        // Idling at once lets queued main-thread work run before the test draws.
        idle(0)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun drawn(view: View): Bitmap {
        // Draws the view in software at its own size; drawnByRenderer below is used where a case
        // needs the hardware path.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    @Test
    fun aQueuedFrameIsDrawnOnTheNextPass() {
        val activity = Launch.start(Launch.launchIntent()).get()
        val view = view(activity)
        // Red covers x 10 to 50 and blue x 60 to 80, both from y 10, with op 16 between them.
        hand(Exact.owner!!, rect(Color.RED, 10f, 10f, 40f, 30f) + intArrayOf(16) + rect(Color.BLUE, 60f, 10f, 20f, 20f))
        val bitmap = drawn(view)
        assertEquals(Color.RED, bitmap.getPixel(20, 20))
        assertEquals(Color.BLUE, bitmap.getPixel(70, 20))
        // x 55 falls in the gap, so nothing is drawn there.
        assertEquals(0, Color.alpha(bitmap.getPixel(55, 20)))
    }

    @Test
    fun anAnimatedLayerIsSampledEachVsyncWhileLive() {
        val activity = Launch.start(Launch.launchIntent()).get()
        val view = view(activity)
        val id = 3
        // Header: identity affine, pivot 0, base values (opacity at 4), no dash; then one rect.
        val header = intArrayOf(f(1f), 0, 0, f(1f), 0, 0, 0, 0, 0, 0, f(1f), f(1f), f(1f), 0, f(1f), f(1f), -1)
        val contents = rect(Color.GREEN, 0f, 0f, 10f, 10f)
        // Op 24 defines layer 3: its id, the word count of header plus contents, then those words.
        val layer = intArrayOf(24, id, header.size + contents.size) + header + contents
        // Opacity (prop 0) from 0 to 1 over ten seconds, linear, kept at its end.
        val track = intArrayOf(0, f(0f), 0, 0, 0, f(10f), f(1f), 0, 1, 0, 2, f(0f), f(0f), 0, f(1f), f(1f), 0)
        // Op 30 attaches the track words to layer 3.
        val tracks = intArrayOf(30, id, track.size) + track
        val origin = SystemClock.uptimeMillis() * 1_000_000L
        // Op 33 passes the clock origin in nanoseconds as its low word, then its high word.
        val clock = intArrayOf(33, origin.toInt(), (origin ushr 32).toInt())
        // What the layer's node shows after each vsync, until the track ends.
        val seen = ArrayList<Float>()
        val choreographer = Choreographer.getInstance()
        val probe = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Each vsync the probe records the layer node's alpha and posts itself again until
                // it reaches 1.
                seen.add(view.layers.node(id).alpha)
                if (seen.last() < 1f) choreographer.postFrameCallback(this)
            }
        }
        val owner = Exact.owner!!
        // Layer, track, clock, then op 29 drawing layer 3, all in one Pub.
        owner.queue.add(Owner.Pub(1L, IntBuffer.wrap(layer + tracks + clock + intArrayOf(29, id)), false, 0, 0, null, null, null, null, 0L))
        // The reader reads the frame at once and asks for a vsync; the probe's comes after it.
        owner.published()
        choreographer.postFrameCallback(probe)
        // Twelve seconds of looper time covers the ten-second track.
        idle(12_000)
        assertTrue("sampled on the way: $seen", seen.size > 10 && seen.any { it > 0.3f && it < 0.7f })
        assertTrue("rising", seen.zipWithNext().all { (a, b) -> a <= b })
        assertEquals(1f, seen.last(), 0f)
        // After the end either nothing plays or sampling now returns false.
        assertTrue(!view.layers.playing() || !view.layers.sample(SystemClock.uptimeMillis() * 1_000_000L))
    }

    @Test
    fun aPictureTheOwnerMadeIsDrawnWhereTheFramePutsIt() {
        val activity = Launch.start(Launch.launchIntent()).get()
        val owner = Exact.owner!!
        // Picture 9 is a 4 by 4 magenta bitmap; op 8 draws it at 30, 30 sized 20 by 20, so 40, 40
        // is inside and 55, 55 past its edge.
        owner.made[9] = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        hand(owner, intArrayOf(8, 9, f(30f), f(30f), f(20f), f(20f)))
        val bitmap = drawn(view(activity))
        assertEquals(Color.MAGENTA, bitmap.getPixel(40, 40))
        assertEquals(0, Color.alpha(bitmap.getPixel(55, 55)))
        // A native image the owner has not made is copied into a bitmap of the size asked for.
        val made = PlayerKt.makePicture(11, 5, 3, false)
        assertEquals(5, made.width)
        assertEquals(3, made.height)
    }

    @Test
    fun presentTimesAreReportedForEachDrawnToken() {
        val activity = Launch.start(Launch.launchIntent()).get()
        val view = view(activity)
        val told = ArrayList<Long>()
        // The callback collects each reported token and checks its time is positive.
        val presents = Presents(view, { false }) { token, time -> told.add(token); assertTrue(time > 0) }
        presents.attach()
        presents.ingested(0L)
        // Two tokens are ingested, but only 7 is reported, so token 0 produces no report.
        presents.ingested(7L)
        // What the view root and the renderer do for a frame: pre-draw, then its commit.
        view.viewTreeObserver.dispatchOnPreDraw()
        // captureFrameCommitCallbacks is hidden, so it is reached by reflection and its callbacks
        // are run by hand.
        val capture = android.view.ViewTreeObserver::class.java.getDeclaredMethod("captureFrameCommitCallbacks")
        capture.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        (capture.invoke(view.viewTreeObserver) as? List<Runnable>)?.forEach { it.run() }
        // While the starting window shows, the report waits for it (at most WAIT_MS).
        idle(1600)
        assertEquals(listOf(7L), told)
        presents.detach()
    }

    @Test
    fun theWarmUpStopsAtBootAndWindowFrameMetricsAreRecorded() {
        // Cleared first so the assertion shows the launch set it.
        Warm.stop = false
        val controller = Launch.start(Launch.launchIntent())
        assertTrue("boot stops the warm-up", Warm.stop)
        val frames = Exact.owner!!.windowFrames
        // written is a private AtomicLong, read by reflection; one metrics report should raise it
        // to 1.
        val written = frames.javaClass.getDeclaredField("written").apply { isAccessible = true }
        val window = controller.get().window
        shadowOf(window).reportOnFrameMetricsAvailable(FrameMetricsBuilder().build(), 0)
        // The count is polled for up to about a second before the check.
        for (i in 0 until 100) {
            if ((written.get(frames) as AtomicLong).get() > 0) break
            Thread.sleep(10)
        }
        assertEquals(1L, (written.get(frames) as AtomicLong).get())
        controller.pause().stop().destroy()
        // After destroy a further report leaves the count at 1.
        shadowOf(window).reportOnFrameMetricsAvailable(FrameMetricsBuilder().build(), 0)
        Thread.sleep(50)
        assertEquals("detached with the view", 1L, (written.get(frames) as AtomicLong).get())
    }

    @Test
    fun theEngineFrameRatesReachTheSurfacesThatShowThem() {
        val activity = Launch.start(Launch.launchIntent()).get()
        // The Natives view is the Root's second child, after the ExactView.
        val natives = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as Root).getChildAt(1) as Natives
        val rates = ArrayList<Float>()
        val element = Natives.Element(4, 0, 0, 0L)
        // A surface that claims to be valid and records each frame rate set on it.
        element.surface = object : Surface() {
            override fun isValid() = true
            override fun setFrameRate(frameRate: Float, compatibility: Int) { rates.add(frameRate) }
        }
        natives.elements[4] = element
        // As the owner does with the engine's Native.frameRates after a turn.
        val owner = Exact.owner!!
        // Pairs of element id and rate, 4 at 90 and 5 at 30; element 4 is the one given a surface
        // here, and only 90 arrives.
        val told = intArrayOf(4, 90, 5, 30)
        owner.frameRates.told(told)
        owner.rates(told)
        assertEquals(listOf(90f), rates)
    }

    /**
     * Packs text as Records.str does: its byte length, then the bytes four to a word, low byte
     * first.
     */
    private fun words(text: String): IntArray {
        val bytes = text.toByteArray()
        return intArrayOf(bytes.size) + IntArray((bytes.size + 3) / 4) { w ->
            (0 until 4).sumOf { k -> val at = w * 4 + k; if (at < bytes.size) (bytes[at].toInt() and 0xff) shl (8 * k) else 0 }
        }
    }

    /**
     * A request record: kind, id 1, payload length, payload.
     */
    private fun request(kind: Int, payload: IntArray) = intArrayOf(kind, 1, payload.size) + payload

    @Test
    fun orientationLockRequestsSetTheRequestedOrientation() {
        val activity = Launch.start(Launch.launchIntent()).get()
        // An activity that asked for no orientation of its own.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        fun lock(vararg spec: Int): Int {
            // Each spec is sent as a kind 13 request, and the activity's requestedOrientation is
            // read back.
            activity.requests.perform(request(13, spec))
            return activity.requestedOrientation
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lock(1, 4, 0, 0, 0))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, lock(1, 3, 0, 0, 0))
        // The natural flag keeps the natural (portrait) bit only.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lock(1, 15, 1, 0, 0))
        // Landscape against a portrait panel's natural bit: a conflict, nothing held.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, lock(1, 4, 1, 0, 1, 7, *words("a")))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, lock(1, 15, 0, 1, 0))
        // A lone 0 releases the lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, lock(0))
        // A device locked to portrait does not show landscape.
        val other = Launch.start(Launch.launchIntent()).get()
        other.requests.perform(request(13, intArrayOf(1, 4, 0, 0, 0)))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, other.requestedOrientation)
    }

    @Test
    fun surfaceHapticsVibrateAndAreSuspendedWhilePaused() {
        val controller = Launch.start(Launch.launchIntent())
        val activity = controller.get()
        val vibrator = activity.getSystemService(VibratorManager::class.java).defaultVibrator
        // Kind 15 with a leading 2 and a packed JSON pattern of one 0.1 s continuous event.
        val pattern = request(15, intArrayOf(2) + words("""{"pattern":{"events":[{"type":"continuous","time":0,"duration":0.1,"intensity":1}]}}"""))
        activity.requests.perform(pattern)
        assertTrue(shadowOf(vibrator).isVibrating)
        controller.pause()
        // Pausing stops a running vibration.
        assertTrue(!shadowOf(vibrator).isVibrating)
        activity.requests.perform(pattern)
        assertTrue("suspended while paused", !shadowOf(vibrator).isVibrating)
        controller.resume()
        activity.requests.perform(pattern)
        assertTrue(shadowOf(vibrator).isVibrating)
        // An event without an intensity plays at none.
        vibrator.cancel()
        activity.requests.perform(request(15, intArrayOf(2) + words("""{"pattern":{"events":[{"type":"continuous","time":0,"duration":0.1}]}}""")))
        // The vibrator still starts, though the event carries no intensity.
        assertTrue(shadowOf(vibrator).isVibrating)
    }

    private class Fold(private val rect: Rect) : FoldingFeature {
        override val bounds get() = Rect(rect)
        override val isSeparating = true
        override val occlusionType = FoldingFeature.OcclusionType.NONE
        override val orientation = FoldingFeature.Orientation.VERTICAL
        override val state = FoldingFeature.State.HALF_OPENED
    }

    @Test
    fun foldGeometryFromTheWindowLibraryGoesIntoTheWindowReport() {
        // Starts with no features, so the first report carries no fold.
        val layouts = MutableStateFlow(WindowLayoutInfo(emptyList()))
        // The decorator hands the activity this flow; asking for the current layout throws.
        WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
            override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
                override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> = layouts
                override fun getCurrentWindowLayoutInfo(context: Context): WindowLayoutInfo = throw UnsupportedOperationException()
            }
        })
        try {
            val activity = Launch.start(Launch.launchIntent()).get()
            val window = activity.foldWindow().bounds
            // The last four values of the report describe the fold; the first twelve are skipped.
            assertEquals(listOf(1, 0, 0, 0), activity.windowInsets(null).drop(12))
            val mid = window.width() / 2
            layouts.value = WindowLayoutInfo(listOf(Fold(Rect(mid - 10, 0, mid + 10, window.height()))))
            // Ten milliseconds of looper time lets the new layout reach the activity.
            idle(10)
            assertEquals(listOf(2, 1, mid - 10, mid + 10), activity.windowInsets(null).drop(12))
        } finally {
            // Reset so later tests get the library's own tracker.
            WindowInfoTracker.reset()
        }
    }

    // Draws the view as its window's renderer does: into a render node, then through the GPU.
    private fun drawnByRenderer(view: View): Bitmap {
        val w = view.width
        val h = view.height
        // A single RGBA image the CPU can read and the GPU can draw into.
        val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 1,
            HardwareBuffer.USAGE_CPU_READ_OFTEN or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)
        val node = RenderNode("test").apply { setPosition(0, 0, w, h) }
        view.draw(node.beginRecording())
        node.endRecording()
        val renderer = HardwareRenderer()
        renderer.setSurface(reader.surface)
        renderer.setContentRoot(node)
        // Waits for the present so the image is ready to acquire.
        renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
        val image = reader.acquireNextImage()
        val plane = image.planes[0]
        // Row stride over pixel stride gives the padded row width, which can exceed the view's, so
        // the copy fits.
        val bitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, h, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(plane.buffer)
        image.close()
        renderer.destroy()
        reader.close()
        return bitmap
    }

    @Test
    fun rowsDrawWhereTheirPlacementsPutThem() {
        val activity = Launch.start(Launch.launchIntent()).get()
        val owner = Exact.owner!!
        // Group 5 is a row: its content draws only through op 17, at (50, 50).
        hand(owner, intArrayOf(20, 5) + rect(Color.GREEN, 0f, 0f, 10f, 10f) + intArrayOf(21, 17, 5, f(50f), f(50f)))
        var bitmap = drawnByRenderer(view(activity))
        assertEquals(Color.GREEN, bitmap.getPixel(55, 55))
        assertEquals(0, Color.alpha(bitmap.getPixel(5, 5)))
        // A move Pub places the row again without a new frame.
        owner.queue.add(Owner.Pub(2L, IntBuffer.wrap(intArrayOf(22, 1, 5, f(20f), f(80f))), true, 0, 0, null, null, null, null, 0L))
        owner.published()
        idle(0)
        bitmap = drawnByRenderer(view(activity))
        // The 10 by 10 square now covers 20 to 30 across and 80 to 90 down.
        assertEquals(Color.GREEN, bitmap.getPixel(25, 85))
        assertEquals(0, Color.alpha(bitmap.getPixel(55, 55)))
    }

    // Op 51: a shared element keyed (key, 0) with a box and content drawn in view space.
    private fun element(key: Int, x: Float, content: IntArray, image: Int? = null): IntArray {
        // With an image: fit 1 (an image fit) showing that picture, 0 for none of its own.
        val geometry = intArrayOf(f(x), f(10f), f(20f), f(20f), 0, image ?: 0, 0, 0, 0, 0, if (image != null) 1 else 0, 20, 20,
            0, 0, f(1f), f(1f), f(x), f(10f), f(20f), f(20f), f(1f), f(1f), 0, 0)
        // Key and a zero, six more zeros, the geometry, then the content.
        val body = intArrayOf(key, 0, 0, 0, 0, 0, 0) + geometry + content
        return intArrayOf(51, body.size) + body
    }

    // Op 50: the flights (source key, destination key, progress) and the keys alive.
    private fun block(flights: List<Triple<Int, Int, Float>>, keys: List<Int>): IntArray {
        // A zero, the flight count, eleven words per flight, then the count of live keys, each
        // followed by a zero.
        val body = intArrayOf(0, flights.size) +
            flights.flatMap { (from, to, progress) -> listOf(from, 0, to, 0, f(progress), f(1f), f(1f), f(1f), 0, 0, 0) } +
            intArrayOf(keys.size) + keys.flatMap { listOf(it, 0) }
        return intArrayOf(50, body.size) + body
    }

    @Test
    fun aSharedElementIsDrawnAtRestAndFliesOverTheTreeBetweenItsPlacements() {
        val activity = Launch.start(Launch.launchIntent()).get()
        val owner = Exact.owner!!
        hand(owner, block(emptyList(), listOf(1)) + element(1, 10f, rect(Color.RED, 10f, 10f, 20f, 20f)))
        assertEquals("at rest where its record stands", Color.RED, drawnByRenderer(view(activity)).getPixel(15, 20))
        // The element moves to x 70 as key 2; half way, the flight is drawn near x 40.
        val moved = element(2, 70f, rect(Color.RED, 70f, 10f, 20f, 20f))
        hand(owner, block(listOf(Triple(1, 2, 0.5f)), listOf(2)) + moved)
        var bitmap = drawnByRenderer(view(activity))
        // Half way from x 10 to x 70 puts the 20-wide box at 40 to 60, so 45 is red and the source
        // at 15 is empty.
        assertEquals(Color.RED, bitmap.getPixel(45, 20))
        assertEquals(0, Color.alpha(bitmap.getPixel(15, 20)))
        assertEquals("hidden in place while it flies", 0, Color.alpha(bitmap.getPixel(85, 20)))
        // Landed: drawn in place again.
        hand(owner, block(emptyList(), listOf(2)) + moved)
        bitmap = drawnByRenderer(view(activity))
        // x 85 lies inside the element's box at 70 to 90, and the midway point is clear again.
        assertEquals(Color.RED, bitmap.getPixel(85, 20))
        assertEquals(0, Color.alpha(bitmap.getPixel(45, 20)))
    }

    @Test
    fun aSlotDrawsAgainAfterItsDisplayListWasDropped() {
        val activity = Launch.start(Launch.launchIntent()).get()
        val view = view(activity)
        val drawing = rect(Color.BLUE, 20f, 20f, 10f, 10f)
        // Slot 0's drawing (op 25), drawn through layer id -1.
        hand(Exact.owner!!, intArrayOf(25, 0, drawing.size) + drawing + intArrayOf(29, -1))
        assertEquals(Color.BLUE, drawnByRenderer(view).getPixel(25, 25))
        // The renderer drops it; the next pass, with no new frame, still draws the slot.
        view.slots.nodes[0]!!.discardDisplayList()
        assertEquals(Color.BLUE, drawnByRenderer(view).getPixel(25, 25))
    }

    @Test
    fun aPictureNoFrameNamesIsReleasedOnceNoFlightShowsIt() {
        val activity = Launch.start(Launch.launchIntent()).get()
        val view = view(activity)
        val owner = Exact.owner!!
        // Element 1 shows picture 12, which the view makes when it first draws it.
        val image = element(1, 10f, intArrayOf(8, 12, f(10f), f(10f), f(20f), f(20f)), image = 12)
        hand(owner, block(emptyList(), listOf(1)) + image)
        // picture returns the bitmap the view holds for 12 at 20 by 20.
        val made = view.picture(12, 20, 20)
        // Element 2 has no image of its own: its flight from element 1 still shows picture 12.
        val plain = element(2, 70f, rect(Color.RED, 70f, 10f, 20f, 20f), image = 0)
        hand(owner, block(listOf(Triple(1, 2, 0.5f)), listOf(2)) + plain)
        drawnByRenderer(view)
        // During the flight the same bitmap comes back, so it was kept.
        assertSame("held while the flight shows it", made, view.picture(12, 20, 20))
        hand(owner, block(emptyList(), listOf(2)) + plain)
        // After landing no element or flight shows 12, so asking again gives a new bitmap.
        assertNotSame("released after landing", made, view.picture(12, 20, 20))
    }
}
