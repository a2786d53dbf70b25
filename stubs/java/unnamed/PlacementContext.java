/*
 * Stand-in for the UI toolkit's Placeable.PlacementScope: places children at positions, which
 * mirror in a right-to-left layout of the given width.
 */
package unnamed;

public class PlacementContext {
    public LayoutDir layoutDirection = LayoutDir.Ltr;
    public int parentWidth;

    /** place(item, x, y): the position is relative to the parent. */
    public static void place(PlacementContext scope, PlacedItem item, int x, int y) {
        item.x = scope.layoutDirection == LayoutDir.Rtl ? scope.parentWidth - item.width - x : x;
        item.y = y;
        item.placed = true;
    }
}
