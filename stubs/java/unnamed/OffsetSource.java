/*
 * Stand-in for the UI toolkit's popup position provider of a context menu: where the menu opens,
 * relative to the window of the given coordinates, and the modifier that tracks its anchor.
 */
package unnamed;

public interface OffsetSource {
    OffsetModifier asModifier();

    OffsetSize calculateOffsetAsSize(LayoutCoordinatesHolder density);

    long calculatePosition(LayoutCoordinatesHolder density);
}
