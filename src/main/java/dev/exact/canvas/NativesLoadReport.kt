/*
 * Gives the frame handlers a load report bound to one element. current() checks by identity that
 * the view still shows that element, and send() posts Exact.frameLoaded to the main looper.
 */
package dev.exact.canvas

import android.content.Context
import android.os.Handler
import android.webkit.WebView

/** Reports a finished frame load for one element while that element is still current. */
internal class NativesLoadReport(
    private val natives: Natives,
    private val view: WebView,
    private val element: Natives.Element,
    private val context: Context,
    /** The element's event binding when the report was made. */
    private val binding: Int
) : FrameLoadReport {
    override fun current(): Boolean = natives.byView[view] === element

    override fun send() {
        Handler(context.mainLooper).post {
            // This is checked again on the UI thread because the element may be replaced or
            // rebound after the post.
            if (natives.elements[element.id] === element && element.eventBinding == binding) {
                Exact.frameLoaded(element.id, element.slot, element.generation, element.session)
            }
        }
    }
}
