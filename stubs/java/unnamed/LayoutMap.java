/*
 * Stand-in for the UI toolkit's alignment-lines map of a measure result (EMPTY: no lines).
 */
package unnamed;

public final class LayoutMap {
    public static final LayoutMap EMPTY = new LayoutMap();

    private LayoutMap() {
    }
}
