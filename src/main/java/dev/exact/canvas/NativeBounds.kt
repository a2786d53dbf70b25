/*
 * Keeps one Placement for each child of layer that has a RenderNode, and keeps those placements
 * bound while layout changes. place() drops stale placements, creates new ones, updates their
 * hidden state, and attaches a global layout listener only while any placement exists. Disabling
 * closes everything.
 */
package dev.exact.canvas

import android.graphics.RenderNode
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

internal class NativeBounds(
  private val layer: ViewGroup,
  private val hidden: (View) -> Boolean,
  private val node: (View) -> RenderNode?,
) : ViewTreeObserver.OnGlobalLayoutListener {
  private val roots = HashMap<View, Placement>()
  private var observer: ViewTreeObserver? = null

  /**
   * Setting true does nothing until the next place(); setting false closes every placement.
   */
  var enabled = false
    set(value) {
      field = value
      if (!value) clear()
    }

  /**
   * A view with no placement is ignored.
   */
  fun bind(view: View) {
    roots[view]?.bind()
  }

  fun clear() {
    // isAlive is checked because a dead ViewTreeObserver throws on removal.
    observer?.takeIf(ViewTreeObserver::isAlive)?.removeOnGlobalLayoutListener(this)
    observer = null
    roots.values.forEach(Placement::close)
    roots.clear()
  }

  override fun onGlobalLayout() =
    roots.values.forEach(Placement::bind)

  /**
   * allow also rebinds existing placements, whereas new ones are bound once when created. Views
   * are compared by identity.
   */
  fun place(surfaces: PaintedOrigins?, allow: Boolean = false) {
    if (!enabled) return
    // Drop placements whose view left the layer or now draws another render node.
    roots.entries.removeAll { (view, placement) ->
      (view.parent !== layer || node(view) !== placement.node).also {
        if (it) placement.close()
      }
    }
    // With null surfaces, pruning still happens but the listener is left as it was.
    surfaces ?: return
    for (index in 0 until layer.childCount) {
      val view = layer.getChildAt(index)
      val exposed = node(view) ?: continue
      // surfaces is used only when a placement is created; an existing placement is kept as it is.
      val current = roots[view] ?: Placement(layer, view, surfaces, exposed)
        .also { placement ->
          placement.bind()
          roots[view] = placement
        }
      if (allow) current.bind()
      current.update(hidden(view))
    }
    // Identity comparison re-registers when the layer's observer changes and detaches the listener
    // when no placements remain.
    val next = if (roots.isEmpty()) null else layer.viewTreeObserver
    if (next !== observer) {
      observer?.takeIf(ViewTreeObserver::isAlive)?.removeOnGlobalLayoutListener(this)
      observer = next
      next?.addOnGlobalLayoutListener(this)
    }
  }
}
