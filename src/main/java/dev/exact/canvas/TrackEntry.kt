/*
 * Holds one track's identity, its current picture and optional callbacks, and tells the registered
 * picture observers whenever the picture is replaced by a different bitmap.
 */
package dev.exact.canvas

import android.graphics.Bitmap
import android.util.Log

class TrackEntry(
    val id: String,
    val kind: String,
    val tracks: List<String> = emptyList(),
    val owner: TrackOwner? = null,
) {
    var state: (() -> Unit)? = null

    var video: (() -> Unit)? = null

    // Observers run on every change of the picture; a failing observer does not stop the others.
    var picture: Bitmap? = null
        set(value) {
            // This is an identity comparison, so setting the same bitmap again notifies nobody.
            if (field === value) return
            field = value
            // A snapshot is iterated so that an observer may unregister itself or others while it
            // is being called.
            pictureObservers.toList().forEach { dispatch ->
                try {
                    dispatch()
                } catch (error: Exception) {
                    Log.w("exact", "track $id picture observer: $error", error)
                }
            }
        }

    var startedAt: Double? = null

    /**
     * This is a set, so registering the same function twice stores it once, and a single
     * unregister call removes it.
     */
    private val pictureObservers = mutableSetOf<() -> Unit>()

    // The returned function unregisters the observer.
    fun observePicture(dispatch: () -> Unit): () -> Unit {
        pictureObservers.add(dispatch)
        return { pictureObservers.remove(dispatch) }
    }
}
