/*
 * Stand-in for appcompat's menu presenter: the menu it shows and the callback it reports to.
 */
package unnamed;

public class MenuPresenterModel {
    public MenuModel menu;
    public MenuCallback callback;
}
