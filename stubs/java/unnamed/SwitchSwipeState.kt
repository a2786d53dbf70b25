/*
 * Stand-in for a two-position swipe state (off and on, as a switch thumb's): animateTo
 * moves it to the given position. Without a frame clock here, the move ends at once.
 */
package unnamed

class SwitchSwipeState(@JvmField var currentValue: Boolean) {
    suspend fun animateTo(target: Boolean) {
        currentValue = target
    }
}
