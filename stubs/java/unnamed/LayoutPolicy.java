/*
 * Stand-in for the UI toolkit's MeasurePolicy (here only a type).
 */
package unnamed;

public interface LayoutPolicy {
}
