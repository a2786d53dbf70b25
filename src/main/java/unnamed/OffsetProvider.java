/*
 * Places a context menu from an anchor: the fixed offset in the anchor's coordinates is mapped to
 * the window and then into the given coordinates. calculateOffsetAsSize pairs that position with a
 * zero second value.
 */
package unnamed;

public final class OffsetProvider implements OffsetSource {
    public final AnchorState anchor;
    public final long offset;

    public OffsetProvider(AnchorState anchor, long offset) {
        this.anchor = anchor;
        this.offset = offset;
    }

    @Override
    public OffsetModifier asModifier() {
        return Modifiers.of(anchor);
    }

    @Override
    public OffsetSize calculateOffsetAsSize(LayoutCoordinatesHolder density) {
        return IntOffsetFactory.create(calculatePosition(density), 0L);
    }

    @Override
    public long calculatePosition(LayoutCoordinatesHolder density) {
        LayoutCoordinatesHolder value = (LayoutCoordinatesHolder) anchor.anchorCoordinates.getValue();
        if (value != null) {
            // An anchor that has been placed but is detached gives position 0L.
            if (!value.isAttached()) {
                return 0L;
            }
            long position = value.toWindow(offset);
            return density.fromWindow(position);
        }
        // Reached only when the anchor has not been placed yet; the warning is logged before
        // IllegalRangeThrower.unreachable is called.
        Logger.warn("Tried to open context menu before the anchor was placed.");
        IllegalRangeThrower.unreachable();
        return 0L;
    }
}
