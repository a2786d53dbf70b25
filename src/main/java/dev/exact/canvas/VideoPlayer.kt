/*
 * A video element's player as picture in picture sees it: whether the video disables the mode, the
 * size of its loaded picture, the view it floats in the picture window (told each new video size),
 * and the restore that puts the picture back on the page.
 */
package dev.exact.canvas

import android.util.Size
import android.view.View

interface VideoPlayer {
    val pictureDisabled: Boolean

    // Null until the video has a loaded picture.
    val pictureSize: Size?

    // Null when the player has no view to float.
    fun floatPicture(onResize: (Size) -> Unit): View?

    fun restorePicture()
}
