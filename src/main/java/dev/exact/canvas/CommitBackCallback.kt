/*
 * Passes both ints to the activity's commitBack and returns its int result unchanged.
 */
package dev.exact.canvas

/** Bound reference to [ExactActivity.commitBack]. */
internal class CommitBackCallback(private val receiver: ExactActivity) : (Int, Int) -> Int {
	override fun invoke(p1: Int, p2: Int): Int {
		return receiver.commitBack(p1, p2);
	}
}
