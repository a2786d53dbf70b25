/*
 * Like PictureReaderFirst, forwards three ints to the view's picture and returns its bitmap.
 */
package dev.exact.canvas

import android.graphics.Bitmap

internal class PictureReaderSecond(private val receiver: ExactView) : (Int, Int, Int) -> Bitmap {
	override fun invoke(id: Int, width: Int, height: Int): Bitmap {
		return receiver.picture(id, width, height);
	}
}
