/*
 * Stand-in for a layout-step argument of the UI toolkit (here only a type).
 */
package unnamed;

public interface LayoutArrangement {
}
