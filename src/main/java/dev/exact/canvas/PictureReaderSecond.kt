/*
 * Like PictureReaderFirst, forwards three ints to the view's picture and returns its bitmap.
 */
package dev.exact.canvas

import android.graphics.Bitmap

internal class PictureReaderSecond(private val receiver: ExactView) : (Int, Int, Int) -> Bitmap {
	override fun invoke(p1: Int, p2: Int, p3: Int): Bitmap {
		return receiver.picture(p1, p2, p3);
	}
}
