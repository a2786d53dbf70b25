/*
 * Stand-in for the UI toolkit's Brush (here only a type).
 */
package unnamed;

public interface PaintBrush {
}
