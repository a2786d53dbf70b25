/*
 * Stand-in for the nested-scroll scope a fling runs in: scrolls by a packed
 * Offset and gives back the part consumed.
 */
package unnamed;

public interface NestedScrollScope {
    long scrollBy(long delta);
}
