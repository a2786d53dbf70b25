/*
 * Stand-in for the UI toolkit's LayoutCoordinates: whether they are attached, and mapping of
 * packed Offsets between local and window coordinates by the position in the window.
 */
package unnamed;

public class LayoutCoordinatesHolder {
    public boolean attached = true;
    /** The top-left corner in the window, a packed Offset. */
    public long positionInWindow;

    public boolean isAttached() {
        return attached;
    }

    public long toWindow(long local) {
        return PackedPoint.add(local, positionInWindow);
    }

    public long fromWindow(long window) {
        return PackedPoint.pack(PackedPoint.x(window) - PackedPoint.x(positionInWindow),
                PackedPoint.y(window) - PackedPoint.y(positionInWindow));
    }
}
