/*
 * Holds a window's bounding rectangle together with display and rotation numbers.
 */
package dev.exact.canvas

import android.graphics.Rect

data class FoldWindow(val bounds: Rect, val display: Int, val rotation: Int)
