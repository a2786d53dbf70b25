/*
 * Stand-in for the UI toolkit's text context-menu state: the data the open menu shows, or null.
 */
package unnamed;

public final class TextContextMenuState {
    public ContextMenuData shown;
}
