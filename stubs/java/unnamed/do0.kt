/*
 * Stand-in (obfuscated name) for kotlinx.coroutines' delay: s suspends for the given milliseconds.
 */
package unnamed

object do0 {
    @JvmStatic
    suspend fun s(timeMillis: Long) = kotlinx.coroutines.delay(timeMillis)
}
