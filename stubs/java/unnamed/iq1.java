/*
 * Stand-in (obfuscated name) for the nested-scroll scope a fling runs in: scrolls by a packed
 * Offset and gives back the part consumed.
 */
package unnamed;

public interface iq1 {
    long a(long delta);
}
