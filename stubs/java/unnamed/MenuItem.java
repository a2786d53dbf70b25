/*
 * Stand-in for a context-menu item (unnamed's own, not android.view.MenuItem; here only a type).
 */
package unnamed;

public interface MenuItem {
}
