/*
 * Stand-in for the menu items a text toolbar shows (here only a type).
 */
package unnamed;

public interface ToolbarMenuItems {
}
