/*
 * Stand-in for the UI toolkit's PointerEvent of a scroll: its pointer changes.
 */
package unnamed

class ScrollEvent(@JvmField val changes: List<ScrollChange>)
