/*
 * Stand-in for appcompat's menu presenter callback: told when an item of a menu is checked, and
 * asked whether one is.
 */
package unnamed;

public interface MenuCallback {
    void setChecked(MenuModel menu, boolean checked);

    boolean isChecked(MenuModel menu);
}
