/*
 * Sealed result of resolving a sound: a local file with a suffix, a remote URL, or a refusal
 * reason.
 */
package dev.exact.canvas

import java.io.File

/** Where a sound comes from: a local file, a remote URL, or a refusal with its reason. */
sealed class Source {
    data class Local(val file: File, val suffix: String = "") : Source()
    data class Remote(val url: String) : Source()
    data class Refused(val why: String) : Source()
}
