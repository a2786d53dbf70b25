/*
 * Stand-in for the UI toolkit's text context-menu data provider: the data it currently offers.
 */
package unnamed;

public final class TextContextMenuHolder {
    public ContextMenuData current = new ContextMenuData();

    public ContextMenuData data() {
        return current;
    }
}
