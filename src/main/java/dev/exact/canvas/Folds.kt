/*
 * Turns a list of folds into a four-int description of the one crossing a window: bounds are
 * shifted into window coordinates, folds not touching an offset window are dropped, and the first
 * qualifying fold wins.
 */
package dev.exact.canvas

import android.graphics.Rect
import androidx.window.layout.FoldingFeature

/**
 * The fold that crosses [windows], as `[state, axis, start, end]`. State is 2 when
 * some fold has state [FoldingFeature.State.HALF_OPENED] and 1 otherwise. Axis 1 is a fold no wider than tall,
 * given by its left and right edges; axis 2 is a wider one, given by its top and
 * bottom; both are relative to the window. Axis 0 means no fold crosses it.
 * Null when there are no folds and [foreground] is false.
 */
fun windowFold(
    folds: List<FoldingFeature>,
    windows: Rect,
    foreground: Boolean,
    /** The rect whose origin the fold bounds are measured from. */
    measureIn: Rect = windows,
): IntArray? {
    if (folds.isEmpty() && !foreground) return null
    // The window's edges in the coordinates of [measureIn].
    val dx = windows.left - measureIn.left
    val dy = windows.top - measureIn.top
    val right = windows.width() + dx
    // With windows (100,0,500,800) inside a measureIn at (0,0): dx is 100, dy is 0, right is 500
    // and bottom is 800.
    val bottom = windows.height() + dy
    // An offset window keeps only the folds that touch it.
    val folds = if (dx != 0 || dy != 0) folds.filter {
        val r = it.bounds
        r.right >= dx && r.left <= right && r.bottom >= dy && r.top <= bottom
    } else folds
    // Computed over every kept fold before the kind filter below, so a fold of any kind in state
    // HALF_OPENED gives 2.
    val closed = if (folds.any { it.state == FoldingFeature.State.HALF_OPENED }) 2 else 1
    val native = intArrayOf(closed, 0, 0, 0)
    for (fold in folds) {
        // A hinge, or a fold that is half opened.
        if (!fold.isSeparating) continue
        val r = fold.bounds
        val axis = if (r.width() > r.height()) FoldingFeature.Orientation.HORIZONTAL else FoldingFeature.Orientation.VERTICAL
        // The fold has to span the window one way and lie inside it the other.
        if (axis != FoldingFeature.Orientation.VERTICAL) {
            if (r.left <= dx && r.right >= right && r.top > dy && r.bottom < bottom) {
                return intArrayOf(closed, 2, (r.top - dy), (r.bottom - dy))
            }
            continue
        }
        // For example, fold (290,0,310,800) in the window above spans it top to bottom and lies
        // strictly inside 100..500, giving [closed, 1, 190, 210].
        if (r.top <= dy && r.bottom >= bottom && r.left > dx && r.right < right) {
            return intArrayOf(closed, 1, (r.left - dx), (r.right - dx))
        }
    }
    // This is also the answer when folds is empty but foreground is true: [1, 0, 0, 0].
    return native
}
