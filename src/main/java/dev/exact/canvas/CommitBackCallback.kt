/*
 * Passes both ints to the activity's commitBack and returns its int result unchanged.
 */
package dev.exact.canvas

/** Bound reference to [ExactActivity.commitBack]. */
internal class CommitBackCallback(private val receiver: ExactActivity) : (Int, Int) -> Int {
	override fun invoke(kind: Int, id: Int): Int {
		return receiver.commitBack(kind, id);
	}
}
