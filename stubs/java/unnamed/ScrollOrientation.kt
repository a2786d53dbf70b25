/*
 * Stand-in for the UI toolkit's Orientation of a scrollable.
 */
package unnamed

enum class ScrollOrientation {
    Vertical,
    Horizontal
}
