/*
 * Stand-in (obfuscated name) for the UI toolkit's Orientation.
 */
package unnamed;

public enum ra1 {
    Vertical,
    Horizontal
}
