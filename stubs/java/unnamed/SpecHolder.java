/*
 * Stand-in for the UI toolkit's MeasurePolicy of a surface's Box (here only a type).
 */
package unnamed;

public interface SpecHolder {
}
