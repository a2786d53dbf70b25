/*
 * Stand-in for the UI toolkit's GraphicsLayer (here only a type).
 */
package unnamed;

public interface Pass {
}
