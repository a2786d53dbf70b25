/*
 * Lets Requests.perform be passed around as a function taking an int array and an optional
 * session.
 */
package dev.exact.canvas

/** Bound reference to [Requests.perform]. */
internal class RequestPerformer(private val receiver: Requests) : (IntArray, ModuleSession?) -> Unit {
	override fun invoke(p1: IntArray, p2: ModuleSession?) {
		receiver.perform(p1, p2)
	}
}
