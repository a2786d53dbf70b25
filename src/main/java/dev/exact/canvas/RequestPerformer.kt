/*
 * Lets Requests.perform be passed around as a function taking an int array and an optional
 * session.
 */
package dev.exact.canvas

/** Bound reference to [Requests.perform]. */
internal class RequestPerformer(private val receiver: Requests) : (IntArray, ModuleSession?) -> Unit {
	override fun invoke(ints: IntArray, session: ModuleSession?) {
		receiver.perform(ints, session)
	}
}
