/*
 * Stand-in for the UI toolkit's pointer-input holder type.
 */
package unnamed;

public interface PointerInput {
}
