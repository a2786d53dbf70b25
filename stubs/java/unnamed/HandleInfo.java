/*
 * Stand-in for the text selection's SelectionHandleInfo: which handle, its position (packed
 * Offset), the side of its anchor and whether it is visible.
 */
package unnamed;

public final class HandleInfo {
    public final HandleKind handle;
    public final long position;
    public final HandleDirection anchor;
    public final boolean visible;

    public HandleInfo(HandleKind handle, long position, HandleDirection anchor, boolean visible) {
        this.handle = handle;
        this.position = position;
        this.anchor = anchor;
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HandleInfo)) {
            return false;
        }
        HandleInfo h = (HandleInfo) o;
        return handle == h.handle && position == h.position && anchor == h.anchor && visible == h.visible;
    }

    @Override
    public int hashCode() {
        return ((handle.hashCode() * 31 + Long.hashCode(position)) * 31 + anchor.hashCode()) * 31 + Boolean.hashCode(visible);
    }

    @Override
    public String toString() {
        // This stub prints the position as the raw packed long, while the toolkit's data class
        // prints it as an Offset with x and y.
        return "SelectionHandleInfo(handle=" + handle + ", position=" + position + ", anchor=" + anchor + ", visible=" + visible + ")";
    }
}
