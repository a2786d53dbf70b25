/*
 * The reply text of a module answer, as Kotlin callers write it: ExactModuleKt.moduleReplyJson on
 * the receiver.
 */
package dev.exact.canvas

import org.json.JSONObject

internal fun JSONObject.moduleReplyJson(): String = ExactModuleKt.moduleReplyJson(this)
