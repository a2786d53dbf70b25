/*
 * Stand-in for the UI toolkit's Orientation.
 */
package unnamed;

public enum ScrollAxis {
    Vertical,
    Horizontal
}
