/*
 * Identifies one media allocation by id, slot, generation and session. It reads the allocation's
 * props from Native as UTF-8 text and reports events through Exact.media.
 */
package dev.exact.canvas

import org.json.JSONObject

data class MediaAllocation(
    val id: Int,
    val slot: Int,
    val generation: Int,
    val session: Long,
) {
    /**
     * Missing JSON fields become 0.
     */
    constructor(id: Int, props: JSONObject) : this(
        id,
        props.optInt("slot"),
        props.optInt("generation"),
        props.optLong("session"),
    )

    fun readProps(): String? = Native.backgroundAudio(id, slot, generation, session)
        ?.toString(Charsets.UTF_8)

    fun tell(event: String, kind: String, payload: String) {
        Exact.media(id, slot, generation, session, event, kind, payload)
    }
}
