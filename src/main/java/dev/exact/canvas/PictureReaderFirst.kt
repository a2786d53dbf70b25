/*
 * Passes the three ints to the held view's picture and returns the bitmap it makes.
 */
package dev.exact.canvas

import android.graphics.Bitmap

/** Bound reference to [ExactView.picture]. */
internal class PictureReaderFirst(private val receiver: ExactView) : (Int, Int, Int) -> Bitmap {
	override fun invoke(id: Int, width: Int, height: Int): Bitmap {
		return receiver.picture(id, width, height);
	}
}
