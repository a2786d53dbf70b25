/*
 * Stand-in for an entry of a context menu that can be clicked (here only a type).
 */
package unnamed;

public interface MenuEntry {
}
