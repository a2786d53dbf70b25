/*
 * The view that holds one engine surface in its own window: a menu popup or a dialog. The engine
 * draws the surface into the pane's SurfaceView, touches on the pane go back to the engine as
 * surface actions, and the pane's insets are the window's reduced to the surface's viewport.
 */
package dev.exact.canvas

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import unnamed.Callback

/** Hosts the engine surface [surface]; [viewport] is where the surface sits on the screen, in pixels. */
@SuppressLint("ViewConstructor")
class Pane(context: Context, val surface: Int, val viewport: Rect) : FrameLayout(context), SurfaceHolder.Callback {

    /**
     * What a back press on the pane's window does where the platform has no back callbacks for
     * it (before API 33, or without android:enableOnBackInvokedCallback): MenuWindow offers its
     * dismissal here first. Null once the back is released.
     */
    var legacyBack: Callback<*>? = null

    // The handle the engine gave for the attached surface, 0 while none is attached.
    @Volatile private var handle = 0L

    private val canvas = SurfaceView(context).also {
        it.holder.addCallback(this)
        addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    // While the pane's window is up, its display's refresh and thermal facts go with each frame.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        HostFacts.attached(this)
    }

    override fun onDetachedFromWindow() {
        HostFacts.detached(this)
        super.onDetachedFromWindow()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {}

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // A new size means a new attachment: the old handle is released first.
        detach()
        Exact.attachSurface(surface, holder.surface, width, height) { handle = it }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        detach()
    }

    // The handle is read when the owner runs the detach, so an attach still queued before it
    // is the one released.
    private fun detach() {
        Exact.detachSurface(surface) { handle.also { handle = 0L } }
    }

    // Touches go to the engine in the pane's own coordinates.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> Surfaces.PRESS
            MotionEvent.ACTION_MOVE -> Surfaces.MOVE
            MotionEvent.ACTION_UP -> Surfaces.RELEASE
            MotionEvent.ACTION_CANCEL -> Surfaces.CANCEL
            else -> return false
        }
        Exact.surface(surface, action, event.x, event.y)
        return true
    }

    /** Hands the pane the host window's insets, reduced to the pane's viewport on the screen. */
    fun inset(raw: WindowInsets?, screenW: Int, screenH: Int) {
        raw ?: return
        HostedInsets.INSTANCE.dispatch(this, raw, viewport, screenW, screenH)
    }
}
