/*
 * Stand-in for the UI toolkit's Shape of a surface (here only a type).
 */
package unnamed;

public interface Shape {
}
