/*
 * Stand-in for the two toolbar actions a session passes its callback: kind 0
 * adds the items' menu entries, kind 1 gives the toolbar's items; both return Unit here, keeping
 * toolbar and items.
 */
package unnamed;

public final class ToolbarAction implements Callback {
    public final PlatformTextToolbar toolbar;
    public final ToolbarMenuItems items;
    public final byte kind;

    public ToolbarAction(PlatformTextToolbar toolbar, ToolbarMenuItems items, byte kind) {
        this.toolbar = toolbar;
        this.items = items;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return kotlin.Unit.INSTANCE;
    }
}
