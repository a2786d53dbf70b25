/*
 * Turns a script's string result into true, false or null for answer, and errors also end in
 * answer.
 */
package dev.exact.canvas

import unnamed.be2
import unnamed.xp0

/** Reads a script's answer: `"true"` and `"false"` as such, anything else as null. */
internal class CheckActiveCallback(
    private val answer: (Boolean?) -> Unit,
) : be2<String?, xp0> {
    override fun onError(cause: xp0) {
        // Only an error whose d is 1 counts as false.
        answer(if (cause.d == 1) false else null)
    }

    override fun onResult(result: String?) {
        answer(when (result) {
            "true" -> true
            "false" -> false
            else -> null
        })
    }
}
