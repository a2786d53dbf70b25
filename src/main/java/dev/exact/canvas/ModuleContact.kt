/*
 * Routes one touch gesture from a host surface into an embedded child view. begin builds the
 * offset matrix, delivers the first event and, if the view accepts it, records that view as the
 * target; later events go through deliver until UP or CANCEL ends the gesture. A copy of the last
 * event is kept so that cancel can build an ACTION_CANCEL for the target.
 */
package dev.exact.canvas

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import kotlin.math.abs

internal class ModuleContact(private val transform: (View, Matrix) -> Boolean) {
    private val point = FloatArray(2)
    private val local = Matrix()
    private val reader = Matrix()
    private var target: View? = null
    private var last: MotionEvent? = null
    var owned: Boolean = false
        private set
    val active: Boolean get() = target != null

    fun begin(view: View, event: MotionEvent, left: Float, top: Float, capture: Boolean = true): Boolean {
        local.setTranslate(left, top)
        reader.setTranslate(-left, -top)
        // Only an explicit true from dispatchTouchEvent starts capture; a false, or a null from a
        // non-invertible transform, records nothing.
        if (deliver(view, event) != true) return false
        if (capture) {
            point[0] = 0f
            point[1] = 0f
            // Mapping the origin through local gives the view's placement; if transform left the
            // plain translation, left 10 and top 20 place the view at (10, 20).
            local.mapPoints(point)
            view.translationX = point[0]
            view.translationY = point[1]
        }
        target = view
        owned = true
        remember(event)
        return true
    }

    fun deliver(event: MotionEvent): View? {
        // The target keeps receiving events even when it returns false; only a failed matrix
        // inversion drops it from the result.
        val view = target?.takeIf { deliver(it, event) != null }
        remember(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            target = null
            last?.recycle()
            last = null
            owned = false
        }
        return view
    }

    fun scrolls(horizontal: Float, vertical: Float): Boolean {
        val web = target as? WebView ?: return false
        // The larger delta picks the axis, and a negative delta asks whether the page can scroll
        // in direction 1.
        return if (abs(horizontal) > abs(vertical)) {
            web.canScrollHorizontally(if (horizontal < 0f) 1 else -1)
        } else {
            web.canScrollVertically(if (vertical < 0f) 1 else -1)
        }
    }

    fun retired(view: View): Boolean {
        if (target !== view) return false
        cancel()
        return true
    }

    fun cancel() {
        val view = target
        val event = last
        if (view != null && event != null) {
            val cancel = MotionEvent.obtain(event)
            cancel.action = MotionEvent.ACTION_CANCEL
            deliver(view, cancel)
            cancel.recycle()
        }
        target = null
        last?.recycle()
        last = null
    }

    fun clear() {
        cancel()
        owned = false
    }

    private fun remember(event: MotionEvent) {
        last?.recycle()
        last = MotionEvent.obtain(event)
    }

    private fun deliver(view: View, event: MotionEvent): Boolean? {
        // When transform fills local, reader becomes its inverse; otherwise reader keeps the
        // negative translation set in begin.
        if (transform(view, local) && !local.invert(reader)) return null
        val mapped = MotionEvent.obtain(event)
        mapped.transform(reader)
        return try {
            view.dispatchTouchEvent(mapped)
        } finally {
            mapped.recycle()
        }
    }
}
