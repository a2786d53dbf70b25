/*
 * Stand-in for the UI toolkit's slot-table reader: the group it stands at, that group's end, and
 * the parent group.
 */
package unnamed;

public final class GroupReader {
    public int currentGroup;
    public int currentEnd;
    public int parent = -1;

    public void skipToGroupEnd() {
        currentGroup = currentEnd;
    }
}
