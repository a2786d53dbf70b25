/*
 * Stand-in for the UI toolkit's PointerInputChange as a scroll reads it: the packed scroll delta
 * (x in the high 32 bits, y in the low 32 bits) and the event's uptime.
 */
package unnamed

class ScrollChange(@JvmField val scrollDelta: Long, @JvmField val uptimeMillis: Long)
