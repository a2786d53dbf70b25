/*
 * Exercises Android's hardware renderer by drawing throwaway frames into offscreen ImageReader
 * surfaces whose images are discarded unread. A Warm instance builds a 1x1 renderer, reader and
 * drain thread on its first prepare or poke, and each later poke re-records one node and draws it
 * again until destroy releases everything. The companion's launch runs a single pass on its own
 * thread that renders seven differently composed 64x64 frames, and the volatile stop flag lets
 * another thread skip or cut short that pass.
 */
package dev.exact.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.RenderNode
import android.graphics.Shader
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Trace
import android.util.Log

class Warm {
    /**
     * Its 1x1 bounds match the reader created in poke, so the whole surface is covered.
     */
    private val node = RenderNode("exact warm").apply { setPosition(0, 0, 1, 1) }
    private var renderer: HardwareRenderer? = null
    private var reader: ImageReader? = null
    private var drain: HandlerThread? = null
    /**
     * Its parity picks the colour, so consecutive pokes record different content.
     */
    private var shade = 0

    fun prepare() {
        // A poke here both builds the renderer and draws one frame.
        if (renderer == null) poke()
    }

    fun poke() {
        // Every exception is logged and swallowed, so callers never see a failure.
        try {
            var r = renderer
            if (r == null) {
                val ir = ImageReader.newInstance(
                    1, 1, PixelFormat.RGBA_8888, 2,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
                )
                val th = HandlerThread("exact warm").apply { start() }
                drain = th
                // Each image is acquired and closed on the drain thread as soon as it arrives, so
                // the reader's two buffers are released for later frames.
                ir.setOnImageAvailableListener({ it.acquireLatestImage()?.close() }, Handler(th.looper))
                reader = ir
                // The renderer draws whatever the shared node last recorded.
                r = HardwareRenderer().apply { setSurface(ir.surface); setContentRoot(node) }
                renderer = r
            }
            val c = node.beginRecording()
            // The increment comes first: the first poke makes shade 1 and draws white, and the
            // second makes it 2 and draws black.
            c.drawColor(if (++shade % 2 == 0) Color.BLACK else Color.WHITE)
            node.endRecording()
            Trace.beginSection("exact warm")
            // This does not wait for presentation, because the listener on the drain thread
            // consumes the result.
            r.createRenderRequest().syncAndDraw()
            Trace.endSection()
        } catch (e: Exception) { Log.w("exact", "warm: $e") }
    }

    fun destroy() {
        // The renderer is destroyed before the reader whose surface it draws into is closed.
        renderer?.destroy(); renderer = null
        reader?.close(); reader = null
        // quitSafely still delivers image callbacks that are already queued before the looper
        // stops.
        drain?.quitSafely(); drain = null
    }

    companion object {
        /**
         * Read by the launch thread before it starts and before each step, so a write from another
         * thread stops the pass between frames.
         */
        @Volatile var stop = false

        /** Takes the newest image off the reader and closes it, dropping any older ones. */
        @JvmStatic
        fun drainLatestImage(reader: ImageReader) {
            reader.acquireLatestImage()?.close()
        }

        fun launch() {
            // Catching Throwable keeps a failure on this background thread from escaping as an
            // uncaught error.
            Thread({
                try {
                    if (!stop) frames()
                } catch (e: Throwable) {
                    Log.w("exact", "warm launch: $e")
                }
            }, "exact warm launch").start()
        }

        // Steps 1, 5, 6 and 7 of frames; each returns Unit as the frame step's result.
        fun pathFrame(rr: Path, fill: Paint, triPath: Path, concavePath: Path, c: Canvas): Any {
            c.drawPath(rr, fill); c.drawPath(triPath, fill); c.drawPath(concavePath, fill)
            return Unit
        }

        fun bitmapFrame(hb: Bitmap, bitmap: Paint, soft: Bitmap, o: RectF, c: Canvas): Any {
            c.drawBitmap(hb, null, RectF(0.5f, 0.5f, 63.5f, 63.5f), bitmap); c.drawBitmap(soft, 0f, 0f, null); c.drawBitmap(soft, null, o, null)
            return Unit
        }

        fun ovalFrame(o: RectF, stroke: Paint, fill: Paint, alpha: Bitmap, c: Canvas): Any {
            c.drawOval(o, stroke); c.drawDoubleRoundRect(o, 12f, 12f, RectF(3f, 3f, 61f, 61f), 9f, 9f, fill); c.drawBitmap(alpha, null, o, fill)
            return Unit
        }

        fun gradientFrame(fill: Paint, lin: LinearGradient, o: RectF, stroke: Paint, c: Canvas): Any {
            fill.shader = lin; c.drawRect(o, fill); c.drawRoundRect(o, 12f, 12f, fill); fill.shader = null; c.saveLayerAlpha(o, 128); c.drawRect(o, fill); c.drawOval(o, stroke); c.restore()
            return Unit
        }

        // Renders a fixed set of canvas operations into an offscreen 64x64 surface, one frame each.
        private fun frames() {
            val ir = ImageReader.newInstance(
                64, 64, PixelFormat.RGBA_8888, 2,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
            )
            // The nested finally blocks destroy the renderer before closing the reader, even when
            // a step throws.
            try {
                val n = RenderNode("exact warm launch").apply { setPosition(0, 0, 64, 64) }
                val r = HardwareRenderer()
                try {
                    r.setSurface(ir.surface); r.setContentRoot(n)
                    val soft = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                        .apply { eraseColor(0x80ff8000.toInt()) }
                    // A hardware copy can come back null, so the software bitmap stands in and the
                    // bitmap steps still run.
                    val hb = soft.copy(Bitmap.Config.HARDWARE, false) ?: soft
                    // This alpha-only bitmap is drawn later with the fill paint, which supplies
                    // its colour.
                    val alpha = soft.extractAlpha()
                    val o = RectF(0f, 0f, 64f, 64f)
                    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xff336699.toInt() }
                    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
                    val bitmap = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f }
                    val lin = LinearGradient(0f, 0f, 64f, 64f, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP)
                    val round = Path().apply { addCircle(32f, 32f, 32f, Path.Direction.CW) }
                    val rr = Path().apply {
                        // The radii come in x,y pairs per corner, clockwise from top-left, so
                        // top-left is 4 and the other three corners are 16.
                        addRoundRect(o, floatArrayOf(4f, 4f, 16f, 16f, 16f, 16f, 16f, 16f), Path.Direction.CW)
                    }
                    val triPath = Path().apply { moveTo(0f, 0f); lineTo(64f, 0f); lineTo(32f, 64f); close() }
                    // The vertex at (32,20) dents the right side inward, which makes the outline
                    // concave.
                    val concavePath = Path().apply { moveTo(0f, 0f); lineTo(64f, 0f); lineTo(32f, 20f); lineTo(64f, 64f); lineTo(0f, 64f); close() }
                    // Recorded once here and drawn only by the second step, which first sets its
                    // alpha to 0.5.
                    val blend = RenderNode("exact warm child").apply {
                        setPosition(0, 0, 64, 64)
                        val cc = beginRecording()
                        cc.drawRect(o, fill)
                        endRecording()
                    }
                    // The seventh step sets a gradient shader on fill and clears it again, so fill
                    // is left as it was built.
                    val steps = listOf(
                        { c: Canvas -> pathFrame(rr, fill, triPath, concavePath, c) },
                        { c: Canvas -> c.drawLines(floatArrayOf(0f, 0f, 64f, 64f, 64f, 0f, 0f, 64f), stroke); c.drawPoints(floatArrayOf(32f, 32f), Paint(stroke).apply { strokeCap = Paint.Cap.ROUND; strokeWidth = 64f }); c.drawText("😀", 0f, 40f, text); blend.alpha = 0.5f; c.drawRenderNode(blend) },
                        { c: Canvas -> c.drawRect(1.5f, 1.5f, 62.5f, 62.5f, fill); c.drawRoundRect(o, 12f, 12f, fill); c.drawText("Ag", 0f, 40f, text) },
                        { c: Canvas -> c.save(); c.clipPath(round); c.drawBitmap(hb, null, o, bitmap); c.restore(); c.drawOval(o, fill); c.save(); c.clipPath(rr); c.drawBitmap(hb, null, o, bitmap); c.restore() },
                        { c: Canvas -> bitmapFrame(hb, bitmap, soft, o, c) },
                        { c: Canvas -> ovalFrame(o, stroke, fill, alpha, c) },
                        { c: Canvas -> gradientFrame(fill, lin, o, stroke, c) },
                    )
                    for (paint in steps) {
                        if (stop) break
                        // Clearing to white first gives every frame the same background under its
                        // step.
                        val c = n.beginRecording(); c.drawColor(Color.WHITE); paint(c)
                        n.endRecording()
                        // setWaitForPresent makes syncAndDraw block until the frame is presented,
                        // so the next line finds the image and closes it before the following
                        // step, keeping within the reader's two buffers.
                        r.createRenderRequest().setWaitForPresent(true).syncAndDraw()
                        ir.acquireLatestImage()?.close()
                    }
                } finally { r.destroy() }
            } finally { ir.close() }
        }
    }
}
