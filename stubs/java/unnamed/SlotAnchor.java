/*
 * Stand-in for the UI toolkit's slot-table Anchor: a group location (negative counts from the end).
 */
package unnamed;

public final class SlotAnchor {
    public int location;

    public SlotAnchor(int location) {
        this.location = location;
    }
}
