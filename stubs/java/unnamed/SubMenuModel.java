/*
 * Stand-in for appcompat's SubMenuBuilder: a menu opened from an item of its parent menu.
 */
package unnamed;

public class SubMenuModel extends MenuModel {
    public final MenuModel parentMenu;
    public final Object item;

    public SubMenuModel(MenuModel parentMenu, Object item) {
        this.parentMenu = parentMenu;
        this.item = item;
    }

    @Override
    public MenuModel rootMenu() {
        return parentMenu.rootMenu();
    }
}
