/*
 * Stand-in for the scope a fling scrolls in (here only a type).
 */
package unnamed;

public class FlingScope {
}
