/*
 * Checks which address PushLocation takes from a push's launch extras: each case turns key/value
 * pairs into a launch Intent, reads it through PushedExtraReader, and compares what
 * PushLocation.INSTANCE.of returns.
 */
package dev.exact.app

import dev.exact.canvas.PushLocation
import dev.exact.canvas.PushedExtraReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A push's launch extras name the address the app opens. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private fun opened(vararg extras: String): String? {
        val read = PushedExtraReader(Records.launch(*extras))
        return PushLocation.INSTANCE.of { key -> read(key as String) }
    }

    @Test
    fun theFlatFieldWinsAndABlankOneIsPassedOver() {
        assertEquals("/inbox", opened("navigate", "/inbox", "scopeKey", "s", "body", """{"navigate":"/other"}"""))
        // Spaces alone count as blank, so the body's navigate is used instead.
        assertEquals("/other", opened("navigate", "  ", "scopeKey", "s", "body", """{"navigate":"/other"}"""))
    }

    @Test
    fun theBodyIsReadOnlyForAMarkedPush() {
        assertEquals("/a", opened("experienceId", "e", "body", """{"navigate":"/a"}"""))
        assertEquals("/b", opened("scopeKey", "s", "body", """{"navigate":"/b"}"""))
        // Without scopeKey or experienceId the body is not read, even though it names an address.
        assertNull(opened("body", """{"navigate":"/a"}"""))
    }

    @Test
    fun aBodyThatDoesNotNameAnAddressGivesNone() {
        // Malformed JSON, a navigate that is not a string, or no body at all each give null.
        assertNull(opened("scopeKey", "s", "body", "{"))
        assertNull(opened("scopeKey", "s", "body", """{"navigate":5}"""))
        assertNull(opened("scopeKey", "s"))
    }
}
