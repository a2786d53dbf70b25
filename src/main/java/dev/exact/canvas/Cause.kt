/*
 * Describes where a call came from, and ranks causes by origin. `of` rebuilds a cause from JSON,
 * `lower` keeps the weaker of two causes, and `pressLive` asks Exact whether the recorded press
 * still holds.
 */
package dev.exact.canvas

import org.json.JSONException
import org.json.JSONObject

// Where a call came from. `origin` is ranked by ORDER; `press` is the timestamp of a native press,
// re-checked against Exact on demand rather than trusted.
class Cause(
    val origin: String, val authority: String = "", val userActivation: Boolean = false,
    val press: Long? = null, val request: Int? = null,
) {
    companion object {
        /**
         * An origin that is missing from this list has index -1, so `lower` treats it as weaker
         * than "none".
         */
        private val ORDER = listOf("none", "device", "wake", "tool", "action", "press", "app")
        /**
         * The shared instance that `of` returns for an absent or empty origin.
         */
        @JvmField val none = Cause("none")

        // Rebuilds a cause from `{origin,authority,userActivation,press,request}`.
        @Throws(JSONException::class)
        internal fun of(json: JSONObject): Cause {
            val origin = json.optString("origin")
            // The other fields are ignored in this case, even when they are present.
            if (origin.isEmpty()) return none
            // A press that names a view is taken as a plain action.
            if (origin == "press" && json.has("view")) return Cause("action")
            // getLong and getInt throw JSONException when the key is present but not numeric. A
            // missing userActivation defaults to false.
            return Cause(
                origin, json.optString("authority"), json.optBoolean("userActivation"),
                if (json.has("press")) json.getLong("press") else null,
                if (json.has("request")) json.getInt("request") else null,
            )
        }
    }

    val app get() = origin == "app"

    // The weaker of the two causes, by ORDER.
    fun lower(cause: Cause): Cause =
        if (ORDER.indexOf(cause.origin) < ORDER.indexOf(origin)) cause else this

    // True only while the native press this cause carries is still live.
    fun pressLive(): Boolean =
        press != null && Exact.pressLive(press)

    /**
     * Only the origin is printed, so causes that differ in other fields print the same.
     */
    override fun toString() = origin
}
