/*
 * Places measured items for a layout. An optional start item goes at the origin, the list items go
 * around a circle centred in the constraints, and an optional end item is centred using the layout
 * size. Placement order is the start item, then the circle items in list order, then the end item.
 */
package unnamed;

import java.util.ArrayList;

public final class RadialPlacementBlock implements ResultCallback {
    public final PlacedItem startItem;
    public final ArrayList items;
    public final PlacedItem endItem;
    public final long constraints;
    public final float radius;
    public final float spread;

    public RadialPlacementBlock(PlacedItem startItem, ArrayList items, PlacedItem endItem, long constraints, float radius, float spread) {
        this.startItem = startItem;
        this.items = items;
        this.endItem = endItem;
        this.constraints = constraints;
        this.radius = radius;
        this.spread = spread;
    }

    @Override
    public final Object invoke(Object placement) {
        PlacementContext scope = (PlacementContext) placement;
        if (this.startItem != null) {
            PlacementContext.place(scope, this.startItem, 0, 0);
        }
        ArrayList items = this.items;
        int size = items.size();
        // Items go on a circle around the centre, starting at the top and stepping by the spread angle.
        for (int index = 0; index < size; index++) {
            PlacedItem item = (PlacedItem) items.get(index);
            int x = MeasureBounds.width(this.constraints) / 2 - item.width / 2;
            int y = MeasureBounds.height(this.constraints) / 2 - item.height / 2;
            double radius = this.radius;
            // Example: with 200 by 200 constraints, a 20 by 20 item and radius 50, index 0 has
            // angle -π/2, so it lands at x 90 and y 40, directly above the centre.
            double angle = this.spread * index - 1.5707963267948966;
            double offsetX = Math.cos(angle) * radius;
            double offsetY = Math.sin(angle) * radius + y;
            // Both coordinates are rounded to whole pixels only after the offset is added.
            PlacementContext.place(scope, item, Closer.roundToInt(offsetX + x), Closer.roundToInt(offsetY));
        }
        if (this.endItem != null) {
            // The end item is centred using the layout width and height of the constraints.
            PlacementContext.place(scope, this.endItem, (MeasureBounds.layoutWidth(this.constraints) - this.endItem.width) / 2, (MeasureBounds.layoutHeight(this.constraints) - this.endItem.height) / 2);
        }
        return UnitResult.INSTANCE;
    }
}
