/*
 * Stand-in for a selected-menu-item event (here only a type).
 */
package unnamed;

public interface MenuAction {
}
