/*
 * Stand-in for the UI toolkit's transition scope a size-animating node reports to (here only a
 * type).
 */
package unnamed;

public interface LazyListener {
}
