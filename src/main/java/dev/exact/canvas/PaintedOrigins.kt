/*
 * Where the canvas last painted each render node: the matrix from the node's own space to the
 * layer and the clip it was drawn under, in layer space. The painter records each node as it
 * draws it (painted), between begin and end; publishing is true in between, so readers wait
 * for a whole pass. A node that moved is forgotten until it is painted again. Frames and
 * accessibility placements read the transform of the node they follow.
 */
package dev.exact.canvas

import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.RenderNode

/** The painted transform and clip of each render node. */
class PaintedOrigins {
    private class Origin(val matrix: Matrix, val clip: RectF)

    private val origins = HashMap<RenderNode, Origin>()

    /** True while a paint pass is recording origins. */
    var publishing = false
        private set

    /** Set while text fields follow painted nodes, so their origins are kept for them too. */
    var tracksFields = false

    /** Starts a paint pass. */
    fun begin() {
        publishing = true
    }

    /** Records that [node] was painted with [matrix] (node space to layer) under [clip] (layer space). */
    fun painted(node: RenderNode, matrix: Matrix, clip: RectF) {
        val origin = origins[node]
        if (origin == null) {
            origins[node] = Origin(Matrix(matrix), RectF(clip))
        } else {
            origin.matrix.set(matrix)
            origin.clip.set(clip)
        }
    }

    /** Ends a paint pass. */
    fun end() {
        publishing = false
    }

    /** [node] moved; its old origin no longer holds. */
    fun moved(node: RenderNode) {
        origins.remove(node)
    }

    /**
     * Puts [node]'s painted matrix into [out] and narrows [clip] (node space on entry) to the part
     * painted, mapped to layer space. False when the node has no painted origin or nothing of it shows.
     */
    fun transform(node: RenderNode, out: Matrix, clip: RectF): Boolean {
        val origin = origins[node] ?: return false
        out.set(origin.matrix)
        origin.matrix.mapRect(clip)
        return clip.intersect(origin.clip)
    }

    companion object {
        /** Whether the plan has frames that need painted origins. */
        @JvmStatic
        var planHasFrames = false
    }
}
