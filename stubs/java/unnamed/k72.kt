/*
 * Stand-in (obfuscated name) for a two-position swipe state (off and on, as a switch thumb's): d
 * moves it to the given position. Without a frame clock here, the move ends at once.
 */
package unnamed

class k72(@JvmField var currentValue: Boolean) {
    suspend fun d(target: Boolean) {
        currentValue = target
    }
}
