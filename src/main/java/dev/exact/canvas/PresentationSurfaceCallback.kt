/*
 * Connects a surface holder's lifecycle to an element. When the surface changes, it attaches the
 * new surface to the engine and requests a frame. When the surface is destroyed, it clears the
 * presentation. Async redraw requests are held until the presentation is ready. Each handler
 * compares element.view with the captured view, so callbacks from a view the element has since
 * replaced leave the element alone.
 */
package dev.exact.canvas

import android.view.SurfaceHolder
import android.view.View

/** Surface callbacks for one element's presentation view. */
internal class PresentationSurfaceCallback(
    private val element: Natives.Element,
    private val view: View,
    private val natives: Natives
) : SurfaceHolder.Callback2 {
    override fun surfaceCreated(holder: SurfaceHolder) {}

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // A callback for a view the element no longer shows is ignored.
        if (element.view !== view) return
        natives.unwindow(element)
        element.presentation.attach()
        element.surface = holder.surface
        HostFacts.attached(view)
        // This runs after unwindow and presentation.attach. The window Exact hands to the callback
        // is stored on the element before the frame rate is set and a frame is requested.
        Exact.attachSurface(element.id, holder.surface, width, height) { element.window = it }
        natives.frameRate(element)
        element.dirty = true
        if (natives.refresh()) natives.frame()
        natives.poll()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // A teardown for a view the element no longer shows must not touch its current one.
        val current = element.view === view
        if (current) {
            natives.unwindow(element)
            element.presentation.clear()
            element.dirty = true
            natives.finishRedraws(element)
        }
        if (current && natives.refresh()) natives.frame()
    }

    override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
        natives.poll()
    }

    override fun surfaceRedrawNeededAsync(holder: SurfaceHolder, drawingFinished: Runnable) {
        // While this view's presentation is not ready the callback is queued on the
        // element; otherwise it runs at once.
        if (element.view === view && !element.presentation.ready) {
            // Queued callbacks wait in element.redraws. surfaceDestroyed calls
            // natives.finishRedraws for the current view.
            element.redraws.add(drawingFinished)
            natives.poll()
        } else {
            drawingFinished.run()
        }
    }
}
