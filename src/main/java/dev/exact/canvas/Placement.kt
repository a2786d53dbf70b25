/*
 * Gives every accessibility-relevant view under the root a bounds delegate and computes its
 * screen, parent and window bounds, allowing for the root being drawn through a render node that
 * is placed and clipped inside the layer. bind walks the tree to install or drop delegates, and
 * close undoes all of them. update compares the node's placement from the graph with the stored
 * one and announces a subtree change when it moved. project, reached through the delegates, maps a
 * view's rect up to the root, through the stored transform and clip, and out to the screen, so it
 * depends on update having stored a placement first.
 */
package dev.exact.canvas

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderNode
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

// Keeps the accessibility bounds of the views under the root in line with where the node is placed inside the layer.
internal class Placement(
    private val layer: ViewGroup,
    private val root: View,
    private val graph: PaintedOrigins,
    val node: RenderNode,
) {
    /**
     * Delegates installed by this placement, keyed by view, so they can be found again and
     * restored.
     */
    private val delegates = HashMap<View, BoundsDelegate>()

    // Placement of the node as last announced.
    private val transform = Matrix()
    /**
     * Empty until update stores a placement, so until then every projected rect fails the
     * intersect and comes out empty.
     */
    private val clip = RectF()

    // Scratch for the next placement and for window offsets.
    private val next = Matrix()
    private val visible = RectF()
    private val at = IntArray(2)

    // Puts a bounds delegate on every accessibility-relevant view and restores the views no longer in the tree.
    fun bind() {
        // Starts with every bound view; the walk removes those it still meets, so whatever is left
        // has gone from the tree and gets its delegate restored.
        val kept = delegates.keys.toMutableSet()
        bindVisit(kept, this, root)
        for (view in kept) {
            delegates.remove(view)?.restore(view)
        }
    }

    private fun bindVisit(kept: MutableSet<View>, placement: Placement, view: View) {
        kept.remove(view)
        // A view counts when it is important for accessibility or has any setting other than auto.
        if (view.isImportantForAccessibility || view.importantForAccessibility != View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            // A new delegate is made when none is recorded or when the view's delegate has since
            // been replaced.
            if (placement.delegates[view] == null || view.accessibilityDelegate !== placement.delegates[view]) {
                // Wraps the view's own delegate rather than a bounds delegate from an earlier round.
                val delegate = BoundsDelegate(
                    view.accessibilityDelegate.let { if (it is BoundsDelegate) it.original else it },
                    placement,
                )
                placement.delegates[view] = delegate
                view.accessibilityDelegate = delegate
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                bindVisit(kept, placement, view.getChildAt(i))
            }
        }
    }

    fun close() {
        for ((view, delegate) in delegates) {
            delegate.restore(view)
        }
        delegates.clear()
    }

    // Announces a subtree change when the node's placement has moved; does nothing while the graph is publishing.
    fun update(flush: Boolean) {
        if (graph.publishing) return
        visible.set(0f, 0f, node.width.toFloat(), node.height.toFloat())
        // A flush, or a graph that gives no transform for the node, empties the clip, so every
        // view then reports empty bounds.
        if (flush || !graph.transform(node, next, visible)) visible.setEmpty()
        // Matrix and RectF compare by value, so only a real change in placement or clip sends the
        // event.
        if (next != transform || visible != clip) {
            transform.set(next)
            clip.set(visible)
            layer.notifySubtreeAccessibilityStateChanged(root, root, AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE)
        }
    }

    // Maps a view, or a rect given for it, up through the tree and the node's placement into the info's bounds.
    fun project(view: View, info: AccessibilityNodeInfo, virtualBounds: Rect? = null, virtual: Boolean = false) {
        val bounds = Rect()
        // A given rect is taken through the view's own transform first.
        val f = virtualBounds?.let { bounds -> RectF(bounds).also {
            val toLocal = Matrix()
            view.transformMatrixToLocal(toLocal)
            toLocal.mapRect(it)
        } } ?: RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())
        val declaredParent = view.parentForAccessibility as? View
        var walk: View = view
        // Set once the bounds in parent were taken on the way up.
        var inParentSet = false
        // Each step maps the rect from a view into its parent: first the view's own matrix, then
        // its position less the parent's scroll, so left 10 with scrollX 4 shifts it by 6, and
        // then the parent's clips.
        while (true) {
            walk.clipBounds?.let { clip(f, it.left, it.top, it.right, it.bottom) }
            if (walk === root) break
            // A view that is not under the root gets no bounds.
            val walkParent = walk.parent as? ViewGroup ?: return
            walk.matrix.mapRect(f)
            f.offset((walk.left - walkParent.scrollX).toFloat(), (walk.top - walkParent.scrollY).toFloat())
            if (walkParent.clipChildren) walkParent.let { clip(f, 0, 0, it.width, it.height) }
            if (walkParent.clipToPadding) {
                walkParent.let { clip(f, it.paddingLeft, it.paddingTop, it.width - it.paddingRight, it.height - it.paddingBottom) }
            }
            // Bounds in parent are taken once, at the first step that lands in the accessibility
            // parent; virtual rects skip them.
            if (!virtual && !inParentSet && walkParent === declaredParent) {
                inParentSet = true
                f.round(bounds)
                info.setBoundsInParent(bounds)
            }
            walk = walkParent
        }
        // Takes the rect from root coordinates into the layer by the node's placement, then cuts
        // it to the node clip and to the layer's visible part; bounds serves only as scratch until
        // it is rounded below.
        transform.mapRect(f)
        if (!f.intersect(clip) || !layer.getLocalVisibleRect(bounds) || !f.intersect(RectF(bounds))) f.setEmpty()
        val mapped = Matrix()
        layer.transformMatrixToGlobal(mapped)
        mapped.mapRect(f)
        f.round(bounds)
        // The accessibility parent lies above the root, so the bounds in parent come from the screen rect mapped into it.
        if (!virtual && !inParentSet) {
            val inParent = RectF(f)
            val toParent = Matrix()
            declaredParent?.transformMatrixToLocal(toParent)
            toParent.mapRect(inParent)
            val parentBounds = Rect()
            inParent.round(parentBounds)
            info.setBoundsInParent(parentBounds)
        }
        info.setBoundsInScreen(bounds)
        if (bounds.isEmpty) {
            info.isVisibleToUser = false
        } else if (!info.isVisibleToUser && !view.getGlobalVisibleRect(Rect()) && view.isShown && view.windowVisibility == View.VISIBLE) {
            var ancestor: View? = view
            while (ancestor != null && ancestor.alpha > 0f && ancestor.transitionAlpha > 0f) {
                ancestor = ancestor.parent as? View
            }
            info.isVisibleToUser = ancestor == null
        }
        // Android 14 also takes the bounds relative to the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Screen bounds become window bounds by removing the layer's screen offset and adding
            // its window offset.
            layer.getLocationOnScreen(at); bounds.offset(-at[0], -at[1])
            layer.getLocationInWindow(at); bounds.offset(at[0], at[1])
            info.setBoundsInWindow(bounds)
        }
    }

    /**
     * A failed intersect leaves the rect unchanged, so it is emptied explicitly.
     */
    private fun clip(f: RectF, l: Int, t: Int, r: Int, b: Int) {
        if (!f.intersect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat())) f.setEmpty()
    }
}
