/*
 * Stand-in for the UI toolkit's Alignment of a Box (here only a type).
 */
package unnamed;

public interface BoxAlignment {
}
