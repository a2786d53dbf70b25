/*
 * Stand-in for the UI toolkit's transition scope, under the name the element that builds
 * LazyPositionMeasurer uses; a LazyListener (here only a type).
 */
package unnamed;

public interface PositionListener extends LazyListener {
}
