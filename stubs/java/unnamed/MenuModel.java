/*
 * Stand-in for appcompat's MenuBuilder: a menu that can be closed, and whose root is itself (a
 * submenu's root is its parent's root).
 */
package unnamed;

public class MenuModel {
    public boolean closed;

    public MenuModel rootMenu() {
        return this;
    }

    public void close(boolean allMenusAreClosing) {
        closed = true;
    }
}
