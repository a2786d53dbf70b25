/*
 * Holds the shared icon cache, in which bitmaps are keyed by Key and drawn with offsets dx and dy.
 */
package dev.exact.canvas

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap

// Shared icon bitmap cache; a concurrent map so it may be read and written from several threads.
internal object Icons {
    data class Key(val a: Long, val b: Long, val n: Int)
    class Entry(val bmp: Bitmap, val dx: Float, val dy: Float)

    val map = ConcurrentHashMap<Key, Entry>()
    const val CAP = 256
    const val MAX = 160

    /**
     * Takes the value of Polylines.on when the object is first initialised.
     */
    @JvmField
    var on = Polylines.on
}
